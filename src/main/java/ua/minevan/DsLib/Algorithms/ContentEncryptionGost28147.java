/*
 * Encrypts and decrypts with the Gost28147 engine in mode 1, 2 or 3, always in place on the
 * caller's array. The constructor looks inside DER parameters for an 8-byte sync value and a
 * 64-byte substitution table. It copies whichever it finds into a copy of gostDefaultParams for
 * getParams. It also rearranges the table into the nibble layout that the engine takes along with
 * a 32-byte key. Final calls match update calls because no mode pads, and every call returns the
 * input length.
 */
package ua.minevan.DsLib.Algorithms;

import ua.jalnedex.author.cryptolib.Gost28147;

/**
 * The symmetric block cipher implementation.
 */
public class ContentEncryptionGost28147 extends ContentEncryptionAlg {

    /**
     * Template for encoded parameters: the constructor overwrites bytes 4 to 11 with the sync
     * value and bytes 14 to 77 with the table, and takes the table from offset 14 when params has
     * none.
     */
    static final byte[] gostDefaultParams = {0x30, 0x4C, 0x04, 0x08, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x04, 0x40, (byte) 0xA9,
            (byte) 0xD6, (byte) 0xEB, 0x45, (byte) 0xF1, 0x3C,
            0x70, (byte) 0x82, (byte) 0x80, (byte) 0xC4, (byte) 0x96,
            0x7B, 0x23, 0x1F, 0x5E, (byte) 0xAD, (byte) 0xF6, 0x58, (byte) 0xEB, (byte) 0xA4, (byte) 0xC0, 0x37,
            0x29, 0x1D, 0x38, (byte) 0xD9, 0x6B, (byte) 0xF0, 0x25, (byte) 0xCA, 0x4E, 0x17, (byte) 0xF8, (byte) 0xE9, 0x72, 0x0D,
            (byte) 0xC6, 0x15, (byte) 0xB4, 0x3A, 0x28, (byte) 0x97, 0x5F, 0x0B, (byte) 0xC1, (byte) 0xDE, (byte) 0xA3, 0x64,
            0x38, (byte) 0xB5, 0x64, (byte) 0xEA, 0x2C, 0x17, (byte) 0x9F, (byte) 0xD0, 0x12, 0x3E, 0x6D, (byte) 0xB8, (byte) 0xFA, (byte) 0xC5, 0x79, 0x04};
    private int mode;
    /**
     * Always 32 bytes; getKeySize reports the same constant.
     */
    private byte[] key = new byte[32];
    private byte[] params;
    private Gost28147 gostEngine;

    ContentEncryptionGost28147(int mode, byte[] params, byte[] engineKey) {
        this.mode = mode;
        this.params = null;
        // Offsets in params where the sync value and the table start; 0 means not found.
        int msyncp = 0, meparamp = 0;
        if (null!=params) {
            // A bare OCTET STRING holds either a sync value or a table, told apart by its length
            // byte, and both start at offset 2.
            if (4==(255&params[0])) { //IV Params
                if (8==(255&params[1])) msyncp = 2;
                if (64==(255&params[1])) meparamp = 2;
            }
            // For a SEQUENCE of at least 10 content bytes, the first element at offset 4 is a
            // table or a sync value. After an 8-byte sync, a 64-byte element at offset 14 is read
            // as the table once the sequence has 0x4C content bytes.
            if ((48==(255&params[0])) && (params[1]>=0x0a)) { //IV Params
                if (64==(255&params[3])) meparamp = 4;
                if (8==(255&params[3])) {
                    msyncp = 4;
                    if ((params[1]>=0x4C)&&(64==(255&params[13]))) meparamp = 14;
                }
            }
        }
        // this.params stays null when nothing was found, so getParams then returns null; otherwise
        // the found values replace the template's.
        if (meparamp!=0) {
            this.params = new byte[gostDefaultParams.length];
            System.arraycopy(gostDefaultParams, 0, this.params, 0, gostDefaultParams.length);
            System.arraycopy(params, meparamp, this.params, 14, 64);
            if (msyncp!=0) System.arraycopy(params, msyncp, this.params, 4, 8);
        } else if (msyncp!=0) {
            this.params = new byte[gostDefaultParams.length];
            System.arraycopy(gostDefaultParams, 0, this.params, 0, gostDefaultParams.length);
            System.arraycopy(params, msyncp, this.params, 4, 8);
        }
        byte[] dSbox = new byte[64];
        if (meparamp!=0) System.arraycopy(params,meparamp,dSbox,0,64 );
        else System.arraycopy(gostDefaultParams, 14, dSbox,0,64);
        // engineKey must hold at least 32 bytes; any bytes beyond that are ignored.
        System.arraycopy(engineKey, 0, key, 0, 32);
        int i, i2, i3;
        byte[] SBox = new byte[64];
        // Rearranges the table two output bytes per pass, since i also advances inside the body.
        // For even i, dSbox[i2+i3] and dSbox[i2+i3+8] are read: the first output byte joins their
        // high nibbles, the second their low nibbles. Example: i = 18 gives i2 = 16 and i3 = 1, so
        // dSbox[17] and dSbox[25] fill SBox[18] and SBox[19].
        for (i = 0; i < 64; ++i) {
            i2 = i & 0xF0;
            i3 = (i >> 1) & 7;
            SBox[i] = (byte) ((((dSbox[i3 + i2] >> 4) & 0x0F) |
                    (dSbox[i3 + i2 + 8] & 0xF0)));
            SBox[++i] = (byte) ((((dSbox[i3 + i2] & 0x0F) |
                    ((dSbox[i3 + i2 + 8] << 4) & 0xF0))));
        }
        gostEngine = new Gost28147(SBox, key);
        // Without a sync value in params, no sync is set on the engine.
        if (msyncp!=0) {
            byte[] msync = new byte[8];
            System.arraycopy(params, msyncp, msync, 0, 8);
            gostEngine.SetSync(msync);
        }
    }

    /**
     * Decrypts byte[] array.
     */
    @Override
    public int decrypt(byte[] data, int offset, int len) {
        // Other modes leave data unchanged; the result is always len because no mode here adds or
        // strips padding.
        switch (mode) {
            case 1: // ECB
                gostEngine.M1Dec(data, offset, len);
                break;
            case 2: // CTR
                gostEngine.M2Dec(data, offset, len);
                break;
            case 3: // CFB
                gostEngine.M3Dec(data, offset, len);
                break;
        }
        return len;
    }

    /**
     * Decrypts byte[] array. The output is written to a separate buffer.
     */
    @Override
    public int decrypt(byte[] ciphertext, int ioffset, int len, byte[] out, int ooffset) {
        // out must hold len bytes at ooffset; the input array is left unchanged.
        System.arraycopy(ciphertext, ioffset, out, ooffset, len);
        return decrypt(out, ooffset, len);
    }

    /**
     * Finalize Decrypts byte[] array.
     */
    @Override
    public int decryptFinal(byte[] data, int offset, int len) {
        // With no padding, the final call is one more decrypt; encryptFinal works the same way.
        return decrypt(data, offset, len);
    }

    /**
     * Finalize Decrypts byte[] array. The output is written to a separate buffer.
     */
    @Override
    public int decryptFinal(byte[] data, int ioffset, int len, byte[] out, int ooffset) {
        System.arraycopy(data, ioffset, out, ooffset, len);
        return decrypt(out, ooffset, len);
    }

    /**
     * Encrypts byte[] array.
     */
    @Override
    public int encrypt(byte[] cleartext, int offset, int len) {
        switch (mode) {
            case 1: // ECB
                gostEngine.M1Enc(cleartext, offset, len);
                break;
            case 2: // CTR
                gostEngine.M2Enc(cleartext, offset, len);
                break;
            case 3: // CFB
                gostEngine.M3Enc(cleartext, offset, len);
                break;
        }
        return len;
    }

    /**
     * Encrypts byte[] array. The output is written to a separate buffer.
     */
    @Override
    public int encrypt(byte[] cleartext, int ioffset, int len, byte[] out, int ooffset) {
        System.arraycopy(cleartext, ioffset, out, ooffset, len);
        return encrypt(out, ooffset, len);
    }

    /**
     * Finalize Encrypts byte[] array.
     */
    @Override
    public int encryptFinal(byte[] data, int offset, int len) {
        return encrypt(data, offset, len);
    }

    @Override
    public int encryptFinal(byte[] data, int ioffset, int len, byte[] out, int ooffset) {
        System.arraycopy(data, ioffset, out, ooffset, len);
        return encrypt(out, ooffset, len);
    }

    /**
     * Cleanup secret data.
     */
    @Override
    public void finalize() {
        // Zeroes this instance's key copy, the same array getKeyOctets hands out.
        for(int i = 0; i < 32; i++) key[i] = 0;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    @Override
    public byte[] getKeyOctets() {
        return key;
    }

    @Override
    public int getKeySize() {
        return 32;
    }

    @Override
    public String getOid() {
        // The last arc equals the mode number; any other mode has no OID.
        if (3==mode) return "1.2.804.2.1.1.1.1.1.1.3";
        if (2==mode) return "1.2.804.2.1.1.1.1.1.1.2";
        if (1==mode) return "1.2.804.2.1.1.1.1.1.1.1";
        return null;
    }

    @Override
    public byte[] getParams() {
        return params;
    }

}
