/*
 * Holds an RSA private key as a JCA key, either decoded from PKCS#8 bytes or freshly generated,
 * together with an encoded public-key structure built next to it. Digests and signatures are
 * computed incrementally. The first update call lazily creates a digest or Signature object from
 * the inherited digest OID, later updates feed it, and the matching get call finishes the
 * computation and clears its flag, so the next update starts a new message. digestInitialized and
 * signatureInitialized are the state that ties these calls together. Session keys are unwrapped
 * with RSA using PKCS#1 v1.5 padding.
 */
package ua.minevan.DsLib.PrivateKeys;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DerEncoder;

// Key in PKCS8 container
public class PrivateKeyRsaPkcs8 extends PrivateKeyRsaAbstract {
    protected MessageDigestAlg digestAlg;
    protected boolean digestInitialized;
    protected boolean signatureInitialized;

    protected CryptoAlgorithmFactory algs;
    private Signature signature;
    private java.security.PrivateKey privKey;
    private byte[] publicInfo;

    /**
     * When encoded is non-null it is decoded and keyLen is not consulted; when encoded is null, a
     * new pair of keyLen bits is generated and its public half supplies publicInfo.
     */
    public PrivateKeyRsaPkcs8(byte[] encoded, String algOid, int keyLen, byte[] algParams, CryptoAlgorithmFactory algs) throws DsException {
        digestInitialized = false;
        signatureInitialized = false;
        this.algs = algs;

        if (encoded != null) {
            try {
                PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(encoded);
                KeyFactory keyFact = KeyFactory.getInstance("RSA");
                this.privKey = keyFact.generatePrivate(privSpec);
                // The public key is rebuilt from elements of the PKCS#8 DER rather than taken from
                // the decoded key object.
                this.publicInfo = rsaP8toPublic(encoded);
            } catch (GeneralSecurityException e) {
                throw new DsAlgorithmException("RSA", e);
            }
        } else {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keyLen);
                KeyPair keyPair = generator.genKeyPair();
                this.privKey = keyPair.getPrivate();
                this.publicInfo = keyPair.getPublic().getEncoded();
            } catch (NoSuchAlgorithmException e) {
                throw new DsAlgorithmException("RSA-" + Integer.toString(keyLen), e);
            }
        }
    }

    /**
     * Builds SEQUENCE { SEQUENCE { signature OID, params }, BIT STRING { SEQUENCE { two elements }
     * } }, and the two elements are copied as found at the given Ddec paths of the private key
     * DER.
     */
    private byte[] rsaP8toPublic(byte[] privKey) {
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        enc.SeqBegin();
        enc.addOid(getSignatureOid());
        enc.addObject(getSignatureParams());
        enc.SeqEnd();
        enc.BitstringBegin();
        enc.SeqBegin();
        enc.addObject(Ddec.TryGetElementBuf(privKey, "SisQSii"));
        enc.addObject(Ddec.TryGetElementBuf(privKey, "SisQSiii"));
        enc.SeqEnd();
        enc.BitstringEnd();
        enc.SeqEnd();
        return enc.getEncoded();
    }

    @Override
    public void cleanup() {
        // Drops the key reference. After this, getEncoded, signing and decryption have no key to
        // use, so cleanup has to be the last call on the object.
        if (this.privKey != null) {
            this.privKey = null;
        }
    }

    @Override
    public PrivateKey clone() {
        PrivateKey res;
        try {
            res = new PrivateKeyRsaPkcs8(this.getEncoded(), null, 0, null, this.algs);
            res.setDigestAlg(getDigestOid(), getDigestParams());
        } catch (DsException e) {
            res = null;
        }
        return res;
    }

    @Override
    public byte[] decryptSessionKey(String wrapOid, byte[] wrapParams, byte[] encKey, String origOid, byte[] origKey, byte[] ukm) throws DsException {
        // Only this OID is accepted; the other parameters are not consulted, and encKey is
        // decrypted directly into the raw session key.
        if (!wrapOid.equals("1.2.840.113549.1.1.1"))
            throw new DsAlgorithmException(wrapOid);
        try {
            Cipher decrypter = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            decrypter.init(Cipher.DECRYPT_MODE, this.privKey);
            return decrypter.doFinal(encKey);
        } catch (GeneralSecurityException e) {
            throw new DsAlgorithmException("", e);
        }
    }

    @Override
    public byte[] digestGet() {
        // Clearing the flag makes the next digestUpdate fetch a new digest object instead of
        // extending this message.
        this.digestInitialized = false;
        return this.digestAlg.getDigest();
    }

    @Override
    public void digestUpdate(byte[] msg) {
        if (!this.digestInitialized) {
            // The digest OID is read once per message, so changing it mid-message has no effect
            // until digestGet.
            this.digestAlg = this.algs.getDigestAlg(getDigestOid(), getDigestParams(), null);
            if (this.digestAlg == null)
                throw new NullPointerException("No alg " + getDigestOid());
            this.digestInitialized = true;
        }
        this.digestAlg.update(msg);
    }


    @Override
    protected void finalize() throws Throwable {
        if (this.privKey != null)
            this.cleanup();
        super.finalize();
    }

    @Override
    public byte[] getEncoded() {
        return this.privKey.getEncoded();
    }

    @Override
    public byte[] getPublicKeyInfo() {
        // Returns a copy so callers cannot alter the stored encoding.
        return this.publicInfo.clone();
    }

    @Override
    public byte[] signatureGet() {
        // Returns null when no update started a signature or a failed update cleared the flag;
        // either way the next update begins a new signature.
        if (!this.signatureInitialized)
            return null;
        this.signatureInitialized = false;
        byte[] res;
        try {
            res = this.signature.sign();
        } catch (SignatureException e) {
            res = null;
        }
        return res;
    }

    @Override
    public void signatureUpdate(byte[] msg) {
        if (!this.signatureInitialized) {
            String algName = null;
            try{
                String digestOid = getDigestOid();
                // Each supported digest OID maps to its JCA signature name; any other OID throws
                // an unchecked IllegalArgumentException out of this method.
                if (digestOid.equals("1.3.14.3.2.26"))
                    algName = "SHA1withRSA";
                if (digestOid.equals("2.16.840.1.101.3.4.2.1"))
                    algName = "SHA256withRSA";
                if (digestOid.equals("2.16.840.1.101.3.4.2.2"))
                    algName = "SHA384withRSA";
                if (digestOid.equals("2.16.840.1.101.3.4.2.3"))
                    algName = "SHA512withRSA";
                if (digestOid.equals("2.16.840.1.101.3.4.2.4"))
                    algName = "SHA224withRSA";
                if (digestOid.equals("1.2.840.113549.2.5"))
                    algName = "MD5withRSA";
                if(algName == null)
                    throw new IllegalArgumentException(new DsAlgorithmException("Unknown RSA digest"));
                this.signature = Signature.getInstance(algName);
                this.signature.initSign(this.privKey);
                this.signatureInitialized = true;
            } catch (GeneralSecurityException e) {
                // Provider errors are swallowed, which leaves the flag false, so the message data
                // is dropped and signatureGet returns null.
                return;
            }
        }
        try {
            this.signature.update(msg);
        } catch (SignatureException e) {
            // A failed update clears the flag, so signatureGet returns null rather than signing
            // partial data.
            this.signatureInitialized = false;
        }
    }
}
