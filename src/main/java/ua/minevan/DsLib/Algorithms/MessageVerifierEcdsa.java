/*
 * Verifies ECDSA signatures against the public key in a signer certificate. The constructor loads
 * the curve parameters and the public point Q through initializeEcdsaByCert. Callers then stream
 * message bytes into the supplied digest through update and finish with verify, which passes the
 * digest, Q and the signature to ecc.Check. A failed setup leaves the verifier uninitialized, so
 * verify returns false instead of throwing.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.NoSuchAlgorithmException;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyEcdsaPkcs8;
import ua.minevan.DsLib.Utils.Ddec;
import ua.jalnedex.author.cryptolib.EcPointX962;
import ua.jalnedex.author.cryptolib.EccX962;

public class MessageVerifierEcdsa extends MessageVerifierAlg {

    private EccX962 ecc;
    private EcPointX962 keyQ;
    private MessageDigestAlg digestAlg;
    /**
     * False when the certificate key could not be loaded. verify then returns false, while update
     * still feeds the digest.
     */
    private boolean initialized;

    MessageVerifierEcdsa(String signOid, byte[] signParams, Certificate signerCertificate, MessageDigestAlg digestAlg)
            throws NoSuchAlgorithmException {
        this.digestAlg = digestAlg;
        initialized = false;
        ecc = new EccX962();
        keyQ = new EcPointX962();
        if (!initializeEcdsaByCert(signerCertificate, ecc, keyQ))
            return;
        initialized = true;
    }

    /**
     * Returns false, with the passed objects left partly or not filled, in four cases: the key
     * algorithm OID is not the one OID accepted here, the curve parameters are rejected, the point
     * bytes are absent, or the point bytes do not decode.
     */
    static boolean initializeEcdsaByCert(Certificate signerCertificate, EccX962 ecc, EcPointX962 keyQ) {
        String algKeyOid = signerCertificate.getPublicKeyAlgOid();
        if (!algKeyOid.equals("1.2.840.10045.2.1"))
            return false;
        byte[] subjectPublicKeyInfoDer = signerCertificate.getPublicKeyInfo();
        if (!PrivateKeyEcdsaPkcs8.initializeEccByParams(algKeyOid,
                Ddec.TryGetElementBuf(subjectPublicKeyInfoDer, "SSdx"), ecc))
            return false;
        byte[] pubkeyXYBytes = Ddec.TryGetElementBuf(subjectPublicKeyInfoDer, "SsG");
        if (pubkeyXYBytes == null)
            return false;
        EcPointX962 fromByteArrayEP = ecc.fromByteArrayEP(pubkeyXYBytes, 0, pubkeyXYBytes.length);
        if (fromByteArrayEP == null)
            return false;
        // Coordinates are copied into the caller's object rather than the decoded point being
        // returned, because the constructor has already stored that keyQ instance in its field.
        keyQ.x = fromByteArrayEP.x;
        keyQ.y = fromByteArrayEP.y;
        return true;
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
        return ecc.Check(keyQ, digest, signature);
    }

}
