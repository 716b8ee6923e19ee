/*
 * Verifies RSA signatures through a JCA Signature whose algorithm name the caller supplies. The
 * RSA public key is rebuilt from the certificate's DER SubjectPublicKeyInfo. update feeds message
 * bytes straight to the Signature, and verify checks the accumulated data. Key and update failures
 * are recorded in initialized rather than thrown, so verify then reports false; an unknown
 * algorithm name escapes the constructor as NoSuchAlgorithmException.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import ua.minevan.DsLib.Certificate;

public class MessageVerifierRsa15 extends MessageVerifierAlg {

    private Signature signature;
    private boolean initialized = false;

    MessageVerifierRsa15(String signOid, byte[] signParams, Certificate signerCertificate, String algorithmName)
            throws NoSuchAlgorithmException {
        byte[] keyBytes = signerCertificate.getPublicKeyInfo();
        X509EncodedKeySpec keyspec = new X509EncodedKeySpec(keyBytes);
        signature = Signature.getInstance(algorithmName);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        try {
            PublicKey readKey = kf.generatePublic(keyspec);
            signature.initVerify(readKey);
        } catch (InvalidKeySpecException | InvalidKeyException exc) {
            // A key that KeyFactory or initVerify rejects leaves initialized false.
            return;
        }
        initialized = true;
    }

    @Override
    public void update(byte[] input) {
        try {
            signature.update(input);
        } catch (SignatureException exc) {
            // A SignatureException here, for example when the Signature was never initialized for
            // verification, marks the verifier as failed, so a later verify returns false.
            initialized = false;
        }
    }

    @Override
    public void update(byte[] input, int inputOffset, int inputLength) {
        try {
            signature.update(input, inputOffset, inputLength);
        } catch (SignatureException exc) {
            initialized = false;
        }
    }

    @Override
    public boolean verify(byte[] signature) {
        if (!initialized)
            return false;
        try {
            return this.signature.verify(signature);
        } catch (SignatureException exc) {
            return false;
        }
    }
}
