/*
 * Derives either a cipher key and IV, or a MAC key, from a password, salt and iteration count,
 * then builds the cipher or HMAC object that callers fetch through the getters. When the scheme
 * OID equals the digest's own OID, the object acts as a MAC and derives one key with id 3.
 * Otherwise it derives the key with id 1 and the IV with id 2, and passes the IV to the cipher as
 * DER parameters. genPbKdf1 works on the password bytes from ArrayUtil.AsBigEndianUnicode, and
 * getParams encodes the salt and iterations.
 */
package ua.minevan.DsLib.Algorithms;

import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.DerEncoder;

public class PasswordBasedPBES1 extends PasswordBasedAlg {

    private String oid;
    private byte[] salt;
    private int iterations;
    private ContentEncryptionAlg encryptor;
    private MessageDigestAlg digester;

    public PasswordBasedPBES1(String password, String oid, MessageDigestAlg digestAlg, byte[] salt, int iterations,
            CryptoAlgorithmFactory algs) {
        this.oid = oid;
        this.salt = salt;
        this.iterations = iterations;
        if (oid.equals(digestAlg.getOid())) {
            byte[] key = genPbKdf1(password, digestAlg, 3, salt, iterations, algs);
            digester = algs.getHmacAlg(oid, null, key);
        } else {
            byte[] key = genPbKdf1(password, digestAlg, 1, salt, iterations, algs);
            byte[] IV = genPbKdf1(password, digestAlg, 2, salt, iterations, algs);
            // Cipher parameters form a DER OCTET STRING: tag 0x04, length 8, then the first 8 IV
            // bytes.
            byte[] encParams = new byte[10];
            System.arraycopy(IV, 0, encParams, 2, 8);
            encParams[0] = 0x04;
            encParams[1] = 8;
            encryptor = algs.getEncryptionAlg(this.oid, encParams, key);
        }
    }

    byte[] genPbKdf1(String password, MessageDigestAlg digestAlg, int id, byte[] salt, int iterations,
            CryptoAlgorithmFactory algs) {
        int digestLen = digestAlg.getBlockSize();
        byte[] DIb = new byte[digestLen];
        byte[] pw = ArrayUtil.AsBigEndianUnicode(password);
        for (int i = 0; i < digestLen; i++)
            DIb[i] = (byte) id;
        int SlenBlocks = (salt.length + digestLen - 1) / digestLen;
        int PlenBlocks = (pw.length + 2 + digestLen - 1) / digestLen;
        int blocks = SlenBlocks + PlenBlocks;
        byte[] I = new byte[blocks * digestLen];
        for (int i = 0; i < SlenBlocks * digestLen; i++)
            I[i] = salt[i % salt.length];
        for (int i = 0; i < PlenBlocks * digestLen; i++)
            I[SlenBlocks * digestLen + i] = (i % (pw.length + 2) < pw.length) ? pw[i % (pw.length + 2)] : 0;
        byte[] G = null;
        do {
            digestAlg.update(DIb);
            digestAlg.update(I);
            byte[] H = digestAlg.getDigest();
            for (int i = 1; i < iterations; i++) {
                digestAlg.update(H);
                H = digestAlg.getDigest();
            }
            if (G == null)
                G = H;
            else {
                G = ArrayUtil.resizeOf(G, G.length + H.length);
                System.arraycopy(H, 0, G, G.length - H.length, H.length);
            }
            for (int block = 0; block < blocks; block++) {
                int c = 1;
                // Adds from the last byte backwards, starting with a carry of 1 and passing the
                // carry on through t >>> 8.
                for (int i = digestLen - 1; i >= 0; i--) {
                    int t = c + (I[block * digestLen + i] & 0xff) + (H[i % H.length] & 0xff);
                    I[block * digestLen + i] = (byte) t;
                    c = t >>> 8;
                }
            }
        } while (id == 1 && G.length < 32);
        ArrayUtil.clear(pw);
        return G;
    }

    public MessageDigestAlg getDigester() {
        return digester;
    }

    public ContentEncryptionAlg getEncryptor() {
        return encryptor;
    }

    public int getIterations() {
        return iterations;
    }

    /**
     * This scheme has no PRF OID or separate encryption OID, so both of these getters return null.
     */
    public String getKdf2PrfOid() {
        return null;
    }

    @Override
    public String getOid() {
        return oid;
    }

    /**
     * Encodes SEQUENCE { OCTET STRING salt, INTEGER iterations }.
     */
    public byte[] getParams() {
        DerEncoder pbeParams = new DerEncoder();
        pbeParams.SeqBegin();
        pbeParams.addOctets(salt);
        pbeParams.addInteger(iterations);
        pbeParams.SeqEnd();
        return pbeParams.getEncoded();
    }

    public String getPbe2EncOid() {
        return null;
    }

    public byte[] getSalt() {
        return salt;
    }

}
