/*
 * Encrypts and decrypts with the Dstu7624 engine in a mode chosen by the integer mode, working in
 * place on the caller's array. The constructor takes the IV from DER parameters, copies the key
 * and sets up the engine. The engine keeps the chaining state between calls, so the update methods
 * and one Final call form a single stream. The separate-buffer variants copy the input into the
 * output array and run the in-place path there, and getOid and getParams encode the setup back
 * out.
 */
package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;

import ua.jalnedex.author.cryptolib.Dstu7624;

/**
 * The symmetric block cipher implementation.
 */
public class ContentEncryptionDstu7624 extends ContentEncryptionAlg {

    private Dstu7624 dstuEngine;
    private int mode;
    private byte[] key;
    private byte[] sync;

    ContentEncryptionDstu7624(int blockSize, int mode, byte[] params, byte[] engineKey, int keyLength) {
        this.mode = mode;
        // blockSize is in bits, and sync holds one block: 128 bits gives 16 bytes.
        sync = new byte[blockSize/8];
        if (null!=params) {
            if (4==(255&params[0])) { //IV Params
                int paramsSize;
                // For a bare OCTET STRING the length byte gives the IV size, capped at the block
                // length so sync cannot overrun. A shorter IV leaves the rest of sync at its
                // initial zeros.
                if ((params[1]&0x7F)>sync.length) paramsSize = sync.length;
                else paramsSize = params[1]&0x7F;
                System.arraycopy(params, 2, sync, 0, paramsSize);
            }
            // Same for a SEQUENCE whose first element is an OCTET STRING, with the header shifted
            // two bytes.
            if ((48==(255&params[0])) && (4==(255&params[2]))) { //IV Params - Square
                int paramsSize;
                if ((params[3]&0x7F)>sync.length) paramsSize = sync.length;
                else paramsSize = params[3]&0x7F;
                System.arraycopy(params, 4, sync, 0, paramsSize);
            }
        }
        // keyLength is also in bits; engineKey must hold at least keyLength/8 bytes.
        key = new byte[keyLength/8];
        System.arraycopy(engineKey, 0, key, 0, key.length);
        dstuEngine = new Dstu7624(blockSize, keyLength, key);
        dstuEngine.SetIV(sync, 0);
    }


    /**
     * Decrypts byte[] array.
     */
    @Override
    public int decrypt(byte[] data, int offset, int len) {
        int dlen = len;
        switch (mode) {
            case 1: // ECB
                dstuEngine.DecryptECB(data, offset, len);
                // ECB covers whole blocks only, so the count is rounded down with a mask, which
                // needs a power-of-two block size. With GetBlockSize at 16, 37 & -16 gives 32.
                dlen &= -dstuEngine.GetBlockSize();
                break;
            case 2: // CTR
                dstuEngine.DecryptCTR(data, offset, len);
                break;
            case 3: // CFB
                dstuEngine.DecryptCFB(data, offset, len);
                break;
            case 5: // CBC_PAD
                // The false flag marks a chunk that is not the last; the count comes from the
                // engine, not from len. Unlisted modes leave data untouched and return len.
                dstuEngine.DecryptCBCPAD(data, offset, len, data, offset, false);
                dlen = dstuEngine.GetUnpaddedCount();
                break;
            case 6: // OFB
                dstuEngine.DecryptOFB(data, offset, len);
                break;
        }
        return dlen;
    }

    /**
     * Decrypts byte[] array. The output is written to a separate buffer.
     */
    @Override
    public int decrypt(byte[] ciphertext, int ioffset, int len, byte[] out, int ooffset) {
        // out must hold len bytes at ooffset; the input array is left unchanged unless it is out
        // itself.
        System.arraycopy(ciphertext, ioffset, out, ooffset, len);
        return decrypt(out, ooffset, len);
    }

    /**
     * Finalize Decrypts byte[] array.
     */
    @Override
    public int decryptFinal(byte[] data, int offset, int len) {
        int dlen = len;
        if (mode == 5) {
            // Only CBC_PAD treats the last call differently, passing true; every other mode just
            // processes the remaining bytes.
            dstuEngine.DecryptCBCPAD(data, offset, len, data, offset, true);
            dlen = dstuEngine.GetUnpaddedCount();
        } else dlen = decrypt(data, offset, len);
        return dlen;
    }

    /**
     * Finalize Decrypts byte[] array. The output is written to a separate buffer.
     */
    @Override
    public int decryptFinal(byte[] data, int ioffset, int len, byte[] out, int ooffset) {
        System.arraycopy(data, ioffset, out, ooffset, len);
        return decryptFinal(out, ooffset, len);
    }

    /**
     * Encrypts byte[] array.
     */
    @Override
    public int encrypt(byte[] cleartext, int offset, int len) {
        int dlen = len;
        switch (mode) {
            case 1: // ECB
                dstuEngine.EncryptECB(cleartext, offset, len);
                dlen &= -dstuEngine.GetBlockSize();
                break;
            case 2: // CTR
                dstuEngine.EncryptCTR(cleartext, offset, len);
                break;
            case 3: // CFB
                dstuEngine.EncryptCFB(cleartext, offset, len);
                break;
            case 5: // CBC_PAD
                dstuEngine.EncryptCBCPAD(cleartext, offset, len, cleartext, offset, false);
                dlen = dstuEngine.GetUnpaddedCount();
                break;
            case 6: // OFB
                dstuEngine.EncryptOFB(cleartext, offset, len);
                break;
        }
        return dlen;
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
        int dlen = len;
        if (mode == 5) {
            dstuEngine.EncryptCBCPAD(data, offset, len, data, offset, true);
            dlen = dstuEngine.GetUnpaddedCount();
        } else dlen = encrypt(data, offset, len);
        return dlen;
    }

    @Override
    public int encryptFinal(byte[] data, int ioffset, int len, byte[] out, int ooffset) {
        System.arraycopy(data, ioffset, out, ooffset, len);
        return encryptFinal(out, ooffset, len);
    }

    /**
     * Cleanup secret data.
     */
    @Override
    public void finalize() {
        Arrays.fill(key, (byte)0);
        dstuEngine.Cleanup();
    }

    @Override
    public byte[] getKeyOctets() {
        return key;
    }

    @Override
    public int getKeySize() {
        return key.length;
    }

    @Override
    public String getOid() {
        int flavour;
        StringBuilder oid = new StringBuilder("1.2.804.2.1.1.1.1.1.3.m.k");
        // 1 + key bytes/32 gives 1 for 16-byte, 2 for 32-byte and 3 for 64-byte keys, plus 2 when
        // key and block lengths differ. A 32-byte key with 16-byte blocks in mode 5 yields
        // 1.2.804.2.1.1.1.1.1.3.5.4.
        flavour = 1+key.length/32;
        if (key.length != sync.length) flavour += 2;
        // Positions 22 and 24 are the m and k placeholders, so both mode and flavour must be
        // single digits.
        oid.setCharAt(22, (char) (mode+'0'));
        oid.setCharAt(24, (char) (flavour+'0'));
        return oid.toString();
    }

    @Override
    public byte[] getParams() {
        // A DER SEQUENCE holding one OCTET STRING of the IV, with single-byte lengths. 16-byte
        // blocks give 20 bytes starting 48, 18, 4, 16, the form the constructor's second branch
        // reads.
        byte[] params = new byte[sync.length+4];
        params[0] = 48;
        params[1] = (byte) (sync.length+2);
        params[2] = 4;
        params[3] = (byte) (sync.length);
        System.arraycopy(sync, 0, params, 4, sync.length);
        return params;
    }

}
