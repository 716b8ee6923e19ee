/*
 * Wraps a JCE Cipher to encrypt or decrypt content with DES, triple DES or RC2, always in CBC mode
 * with PKCS#5 padding or none. The constructor reads the IV, and the key size when needed, from
 * DER parameters, copies the key and picks the transformation. The cipher is keyed lazily: the
 * first encrypt or decrypt call runs initKey with that direction, and every later call reuses it.
 * A message is a run of update-style calls ended by one Final call, which flushes the last block.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * The symmetric block cipher implementation.
 */
public class ContentEncryptionDesRc2 extends ContentEncryptionAlg {

    /**
     * Evaluated once when the class loads. On a Dalvik VM single DES is never requested; an 8-byte
     * key goes through DESede instead, both here and in initKey.
     */
    private static boolean isAndroid = System.getProperty("java.vm.name").equalsIgnoreCase("dalvik");
    private Cipher cipher = null;
    /**
     * direction stays 0 until initKey records Cipher.ENCRYPT_MODE or DECRYPT_MODE, and every
     * public method checks it to see whether the cipher still needs keying.
     */
    private int direction, mode, padding, keySize, rcVersion;
    /**
     * Eight bytes because DES and RC2 both use 64-bit blocks; the constructor fills it from params
     * and getParams writes it back out.
     */
    private byte[] iv = new byte[8];
    private byte[] key;

    ContentEncryptionDesRc2(int rcVersion, int keySize, int mode, int padding, byte[] params, byte[] engineKey) throws NoSuchAlgorithmException
    {
        this.mode = mode;
        this.padding = padding;
        this.rcVersion = rcVersion;
        direction = 0;
        if (null!=params) {
            // Tag 4 is a DER OCTET STRING holding the IV right after its two header bytes; a key
            // size of 0 here falls back to 4 bytes.
            if (4==(255&params[0])) { //IV Params
                System.arraycopy(params, 2, iv, 0, 8);
                if (0==keySize) keySize = 4;
            }
            // Tag 48 is a DER SEQUENCE. The low nibble of its length byte is the content length,
            // and the IV is its last 8 bytes: length 0x0E gives start 2+14-8 = 8, so bytes 8 to
            // 15.
            if (48==(255&params[0])) { // RC2
                System.arraycopy(params, 2 + (15&params[1])-8, iv, 0, 8);
                // The version is mapped to effective key bits and rounded up to whole bytes.
                // Version 58 gives 128 bits, (128+7)/8 = 16 bytes, and version 160 gives 40 bits,
                // 5 bytes; an unknown version gives a zero-length key.
                if (0==keySize) keySize = (getRc2KeybitsByVersion(Ddec.TryGetElementInt(params, "SI"))+7)/8;
            }
        }
        this.keySize = keySize;
        key = new byte[keySize];
        // engineKey must hold at least keySize bytes or arraycopy throws; only the first keySize
        // bytes are kept.
        System.arraycopy(engineKey, 0, key, 0, keySize);
        // Only mode 2 is supported; any other value ends construction with
        // IllegalArgumentException.
        if (mode !=2) throw new IllegalArgumentException();
        try {
            String strPadding="PKCS5PADDING";
            if (0==padding) strPadding="NOPADDING";
            // The transformation must agree with the algorithm name initKey passes to
            // SecretKeySpec. A missing padding scheme is reported as NoSuchAlgorithmException, so
            // callers handle one exception type.
            cipher = Cipher.getInstance(
                    (2==rcVersion?"RC2/CBC/"+strPadding:
                            (keySize<=8)&&(!isAndroid)?"DES/CBC/"+strPadding:"DESede/CBC/"+strPadding )
            );
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException();
        }
    }

    /**
     * Values of 256 and above are the bit count itself, and unknown small values give 0. Each
     * listed pair is the exact inverse of getRc2VersionByKeybits.
     */
    private static int getRc2KeybitsByVersion(int version) {
        if (version>=256) return version;
        switch (version) {
            case 160: return 40;
            case 120: return 64;
            case 65: return 32;
            case 58: return 128;
            case 52: return 56;
            case 62: return 48;
        }
        return 0;
    }

    /**
     * Used by getParams: a 16-byte key is 128 bits and encodes as version 58, while a size outside
     * the table encodes as 0.
     */
    private static int getRc2VersionByKeybits(int keyBits) {
        if (keyBits>=256) return keyBits;
        switch (keyBits) {
            case 40: return 160;
            case 64: return 120;
            case 32: return 65;
            case 128: return 58;
            case 56: return 52;
            case 48: return 62;
        }
        return 0;
    }

    private void initKey(int direction) {
        this.direction = direction;
        String alg = "DES";
        byte key[] = this.key;
        byte desedeKey[] = null;
        try {
            if (rcVersion == 2) {
                alg = "RC2";
            } else {
                if (keySize > 8) alg = "DESede";
                // A 16-byte two-key triple DES key is stretched to the 24 bytes DESede expects by
                // appending its first 8 bytes again, giving K1 K2 K1.
                if (keySize == 16) {
                    desedeKey = new byte[24];
                    System.arraycopy(key, 0, desedeKey, 0, 16);
                    System.arraycopy(this.key, 0, desedeKey, 16, 8);
                    key = desedeKey;
                }
                // On Android an 8-byte key is repeated three times. Triple DES with three equal
                // keys gives the same output as single DES, so the results match the DES path.
                if ((keySize == 8) && isAndroid) {
                    alg = "DESede";
                    desedeKey = new byte[24];
                    System.arraycopy(this.key, 0, desedeKey, 0, 8);
                    System.arraycopy(this.key, 0, desedeKey, 8, 8);
                    System.arraycopy(this.key, 0, desedeKey, 16, 8);
                    key = desedeKey;
                }
            }
            if (this.direction == Cipher.ENCRYPT_MODE)
                cipher.init(
                        Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(key, alg),
                        new IvParameterSpec(iv));
            else
                cipher.init(
                        Cipher.DECRYPT_MODE,
                        new SecretKeySpec(key, alg),
                        new IvParameterSpec(iv));
            // Wipes only the temporary expanded key; this.key stays until finalize.
            if (null != desedeKey) Arrays.fill(desedeKey, (byte) 0);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Decrypts byte[] array.
     */
    @Override
    public int decrypt(byte[] ciphertext, int offset, int len) {
        // Decrypts in place in chunks of at most 128 bytes through a temporary buffer, so the
        // cipher never writes over its own input. With padding the cipher may hold back the last
        // block, so outOffset can trail offset and written output never overtakes unread
        // ciphertext. Example: len 300 runs chunks of 128, 128 and 44.
        int dlen, outLen, chunk, outOffset;
        byte[] tbout = null;
        if (0==direction) initKey(Cipher.DECRYPT_MODE);
        try {
            dlen = 0;
            outOffset = offset;
            // 136 bytes leave room for a full 128-byte chunk plus one 8-byte block held over from
            // the previous call.
            tbout = new byte[17 * 8];
            while (len > 0) {
                if (16*8 > len) chunk = len;
                else chunk = 16*8;
                outLen = cipher.update(ciphertext, offset, chunk, tbout, 0);
                System.arraycopy(tbout, 0, ciphertext, outOffset, outLen);
                outOffset += outLen;
                dlen += outLen;
                len-=chunk;
                offset += chunk;
            }
        } catch (ShortBufferException e) {
            throw new IllegalArgumentException(e);
        }
        if (null!= tbout) Arrays.fill(tbout, (byte)0);
        // Counts only the bytes already released; bytes the cipher still holds come out of
        // decryptFinal.
        return dlen;
    }

    /**
     * Decrypts byte[] array. The output is written to a separate buffer.
     */
    @Override
    public int decrypt(byte[] ciphertext, int ioffset, int len, byte[] out, int ooffset) {
        if (0==direction) initKey(Cipher.DECRYPT_MODE);
        try {
            return cipher.update(ciphertext, ioffset, len, out, ooffset);
        } catch (ShortBufferException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Finalize Decrypts byte[] array.
     */
    @Override
    public int decryptFinal(byte[] data, int offset, int len) {
        if (0==direction) initKey(Cipher.DECRYPT_MODE);
        try {
            if (isAndroid) { // on Android the final block goes through a separate buffer
                int dlen;
                byte[] bout = new byte[data.length+8];
                // bout is 8 bytes longer than data and gets the output at the same offset, so
                // exactly dlen bytes are copied back starting at offset.
                dlen = cipher.doFinal(data, offset, len, bout, offset);
                System.arraycopy(bout, offset, data, offset, dlen);
                Arrays.fill(bout, (byte)0);
                return dlen;
            }
            return cipher.doFinal(data, offset, len, data, offset);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Finalize Decrypts byte[] array. The output is written to a separate buffer.
     */
    @Override
    public int decryptFinal(byte[] data, int ioffset, int len, byte[] out, int ooffset) {
        if (0==direction) initKey(Cipher.DECRYPT_MODE);
        try {
            return cipher.doFinal(data, ioffset, len, out, ooffset);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Encrypts byte[] array.
     */
    @Override
    public int encrypt(byte[] cleartext, int offset, int len) {
        if (0==direction) initKey(Cipher.ENCRYPT_MODE);
        try {
            // The cipher may hold back a partial block, so the returned count can be less than
            // len; the held bytes come out on later calls or in encryptFinal.
            return cipher.update(cleartext, offset, len, cleartext, offset);
        } catch (ShortBufferException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Encrypts byte[] array. The output is written to a separate buffer.
     */
    @Override
    public int encrypt(byte[] cleartext, int ioffset, int len, byte[] out, int ooffset) {
        if (0==direction) initKey(Cipher.ENCRYPT_MODE);
        try {
            return cipher.update(cleartext, ioffset, len, out, ooffset);
        } catch (ShortBufferException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Finalize Encrypts byte[] array.
     */
    @Override
    public int encryptFinal(byte[] data, int offset, int len) {
        if (0==direction) initKey(Cipher.ENCRYPT_MODE);
        try {
            // With PKCS#5 padding the final output rounds up to the next whole 8-byte block,
            // adding a full block when the total is already a multiple of 8, so data needs that
            // room after offset.
            return cipher.doFinal(data, offset, len, data, offset);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Finalize Encrypts byte[] array. The output is written to a separate buffer.
     */
    @Override
    public int encryptFinal(byte[] data, int ioffset, int len, byte[] out, int ooffset) {
        if (0==direction) initKey(Cipher.ENCRYPT_MODE);
        try {
            return cipher.doFinal(data, ioffset, len, out, ooffset);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Cleanup secret data.
     */
    @Override
    public void finalize() {
        // Zeroes the key array in place; since getKeyOctets hands out this same array, its holders
        // see the zeros too.
        for(int i=0;i<key.length;i++) key[i] = 0;
    }

    /**
     * Returns the internal key array itself, not a copy, so a caller's changes affect this
     * instance.
     */
    @Override
    public byte[] getKeyOctets() {
        return key;
    }

    @Override
    public int getKeySize() {
        return keySize;
    }

    @Override
    public String getOid() {
        // Follows the same branches as the cipher choice: RC2 first, then an exactly 8-byte DES
        // key, then longer keys. A non-RC2 key shorter than 8 bytes has no OID.
        if (2!=mode) return null;
        if (2==rcVersion) return "1.2.840.113549.3.2";
        if (8==keySize) return "1.3.14.3.2.7";
        if (keySize>8) return "1.2.840.113549.3.7";
        return null;
    }

    @Override
    public byte[] getParams() {
        // Always builds a DER OCTET STRING of the IV (tag 4, length 8). For RC2 it becomes the
        // second element of a SEQUENCE after the version integer, so a 16-byte key writes version
        // 58.
        byte[] params = new byte[10];
        params[0] = 4;
        params[1] = 8;
        System.arraycopy(iv, 0, params, 2, 8);
        if (2==rcVersion) {
            DerEncoder der = new DerEncoder();
            der.SeqBegin();
            der.addInteger(getRc2VersionByKeybits(8*keySize));
            der.addObject(params);
            der.SeqEnd();
            params = der.getEncoded();
        }
        return params;
    }

}
