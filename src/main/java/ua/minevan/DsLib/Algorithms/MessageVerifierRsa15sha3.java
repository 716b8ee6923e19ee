/*
 * Verifies RSA PKCS #1 v1.5 signatures where the hashing is done by a library digest object rather
 * than by the JCA signature. update streams the message into digestAlg. verify wraps the resulting
 * digest in a DER DigestInfo and gives it to a NONEwithRSA Signature, which checks the padded
 * block against exactly those bytes. A key that cannot be loaded leaves the verifier
 * uninitialized, and verify then returns false.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Utils.DerEncoder;

public class MessageVerifierRsa15sha3 extends MessageVerifierAlg {

    private Signature signature;
    private MessageDigestAlg digestAlg;
    private boolean initialized;

    MessageVerifierRsa15sha3(String signOid, byte[] signParams, Certificate signerCertificate,
            MessageDigestAlg digestAlg) throws NoSuchAlgorithmException {
        this.digestAlg = digestAlg;
        initialized = false;
        byte[] keyBytes = signerCertificate.getPublicKeyInfo();
        X509EncodedKeySpec keyspec = new X509EncodedKeySpec(keyBytes);
        signature = Signature.getInstance("NONEwithRSA");
        KeyFactory kf = KeyFactory.getInstance("RSA");
        try {
            PublicKey readKey = kf.generatePublic(keyspec);
            signature.initVerify(readKey);
        } catch (Exception exc) {
            return;
        }
        initialized = true;
    }

    public void update(byte[] input) {
        digestAlg.update(input);
    }

    public void update(byte[] input, int inputOffset, int inputLength) {
        digestAlg.update(input, inputOffset, inputLength);
    }

    public boolean verify(byte[] signature) {
        if (!initialized)
            return false;
        byte[] digest = digestAlg.getDigest();
        // DigestInfo layout is SEQUENCE { SEQUENCE { digest OID, NULL }, OCTET STRING digest }.
        // Any byte that differs from what the signer encoded makes verification fail.
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        enc.SeqBegin();
        enc.addOid(digestAlg.getOid());
        enc.addNull();
        enc.SeqEnd();
        enc.addOctets(digest);
        enc.SeqEnd();
        byte[] signedBytes = enc.getEncoded();
        try {
            this.signature.update(signedBytes);
            return this.signature.verify(signature);
        } catch (SignatureException exc) {
            return false;
        }
    }

}
