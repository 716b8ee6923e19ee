/*
 * Verifies RSASSA-PSS signatures with BigInteger arithmetic instead of a JCA provider. The
 * constructor takes the modulus and exponent from the certificate's RSA key, and reads the hash,
 * the MGF1 hash and the salt length from the DER signature parameters, using fixed defaults for
 * absent fields. update streams the message into the hash. verify takes that hash, recovers the
 * encoded block as s^e mod n, unmasks it with mgf1, and compares the stored hash with one
 * recomputed over eight zero bytes, the message hash and the salt.
 */
package ua.minevan.DsLib.Algorithms;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;

public class MessageVerifierRsaPss extends MessageVerifierAlg {

    private MessageDigestAlg digestAlg;
    private MessageDigestAlg mgf1Alg;
    private boolean initialized = false;
    private int saltSize;
    private BigInteger pkN;
    private BigInteger pkE;

    MessageVerifierRsaPss(String signOid, byte[] signParams, Certificate signerCertificate,
            CryptoAlgorithmFactory factory) throws NoSuchAlgorithmException {
        // Parameters must be present and start with the DER SEQUENCE tag; otherwise the verifier
        // stays uninitialized.
        if (signParams == null || signParams[0] != 0x30)
            return;
        if (!signerCertificate.getPublicKeyAlgOid().equals("1.2.840.113549.1.1.1"))
            return;
        try {
            byte[] pubKeyRsa = signerCertificate.getPublicKey();
            byte[] pkNbuf = Ddec.TryGetElementBuf(pubKeyRsa, "SI");
            byte[] pkEbuf = Ddec.TryGetElementBuf(pubKeyRsa, "SiI");
            if (pkNbuf == null || pkEbuf == null)
                return;
            // DER INTEGER bodies are two's complement, with a leading zero byte before a set high
            // bit, so the signed constructor yields the positive modulus and exponent.
            pkN = new BigInteger(pkNbuf);
            pkE = new BigInteger(pkEbuf);
        } catch (Exception exc) {
            return;
        }
        String digOid = Ddec.TryGetElementOid(signParams, "SE0SD");
        if (digOid == null)
            digOid = "1.3.14.3.2.26";
        digestAlg = factory.getDigestAlg(digOid, null, null);
        String mgf1DigOid = Ddec.TryGetElementOid(signParams, "Soe0E1SdSD");
        if (mgf1DigOid == null)
            mgf1DigOid = "1.3.14.3.2.26";
        mgf1Alg = factory.getDigestAlg(mgf1DigOid, null, null);
        try {
            // When the salt length cannot be read, DerGetElementInt throws and 20 is used; a
            // negative value blocks initialization below.
            saltSize = Ddec.DerGetElementInt(signParams, "Soe0oe1E2I");
        } catch (DdecException exc) {
            saltSize = 20;
        }
        if (digestAlg == null || mgf1Alg == null || saltSize < 0)
            return;
        initialized = true;
    }

    /**
     * Builds maskLength bytes by hashing the seed followed by a 4-byte big-endian counter,
     * concatenating the outputs and cutting the last one short. With a 32-byte hash and maskLength
     * 223, seven rounds run and the last round copies 31 bytes.
     */
    private byte[] mgf1(byte[] seed, int seedOffset, int seedLength, int maskLength) {
        byte[] counter = new byte[] { 0, 0, 0, 0 };
        byte[] result = new byte[maskLength];
        int offset = 0;
        while (offset < maskLength) {
            mgf1Alg.update(seed, seedOffset, seedLength);
            mgf1Alg.update(counter, 0, counter.length);
            byte[] H = mgf1Alg.getDigest();
            int length = H.length;
            if (length > maskLength - offset)
                length = maskLength - offset;
            System.arraycopy(H, 0, result, offset, length);
            offset += length;
            counter[counter.length - 1]++;
        }
        return result;
    }

    /**
     * Input is dropped while uninitialized, so a failed setup never reaches a null digest.
     */
    public void update(byte[] input) {
        if (initialized)
            digestAlg.update(input);
    }

    public void update(byte[] input, int inputOffset, int inputLength) {
        if (initialized)
            digestAlg.update(input, inputOffset, inputLength);
    }

    public boolean verify(byte[] EM) {
        if (!initialized)
            return false;
        byte[] mHash = digestAlg.getDigest();
        // Addition binds tighter than &, so this rounds the bit length to the nearest multiple of
        // 32. A 2048-bit or 2047-bit modulus both give 2048 bits and emLen 256.
        int pkNlen = pkN.bitLength() + 16 & 0xFFFFFFE0 /* round to 32 bits */;
        int hLen = mHash.length;
        int emLen = pkNlen / 8;
        // The block must hold the hash, the salt, the 0x01 separator and the 0xbc trailer.
        if (saltSize + hLen + 2 > emLen)
            return false;
        BigInteger D = new BigInteger(1, EM);
        // toByteArray may add a sign byte or return fewer than emLen bytes; the copy below
        // right-aligns the value in DB and keeps its low emLen bytes.
        byte[] decB = D.modPow(pkE, pkN).toByteArray();
        byte[] DB = new byte[emLen];
        int decBlen = decB.length;
        if (decBlen > emLen)
            decBlen = emLen;
        System.arraycopy(decB, decB.length - decBlen, DB, emLen - decBlen, decBlen);
        if ((DB[0] & 0x80) != 0)
            return false;
        if ((DB[emLen - 1] & 0xff) != 0xbc)
            return false;
        int maskedByteCount = emLen - hLen;
        // The stored hash H occupies DB[emLen-hLen-1 .. emLen-2] and seeds the mask for the
        // emLen-hLen-1 bytes before it. Example: emLen 256, hLen 32 and salt 32 give a 223-byte
        // masked part, PSLen 190, 0x01 at DB[190], the salt at DB[191..222] and H at DB[223..254].
        byte[] DBmask = mgf1(DB, emLen - hLen - 1, hLen, maskedByteCount - 1);
        for (int i = 0; i < DBmask.length; i++)
            DB[i] ^= DBmask[i];
        // The top bit was required to be zero before unmasking, so it is cleared here and kept out
        // of the padding check.
        DB[0] &= 0x7f;
        int PSLen = maskedByteCount - saltSize - 2;
        for (int i = 0; i < PSLen; i++)
            if (DB[i] != 0)
                return false;
        if (DB[PSLen] != 1)
            return false;
        // Computes the hash over eight zero bytes, the message hash and the recovered salt; the
        // result must equal the stored H.
        digestAlg.update(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
        digestAlg.update(mHash);
        digestAlg.update(DB, PSLen + 1, saltSize);
        byte[] H1 = digestAlg.getDigest();
        for (int i = 0; i < hLen; i++)
            if (H1[i] != DB[PSLen + 1 + saltSize + i])
                return false;
        return true;
    }

}
