/*
 * Implements a 64-bit block cipher with a 256-bit key. Its S-box lookups are merged with the
 * rotate-by-11 step into four 256-entry tables. On top of the 32-round cycle it offers independent
 * block encryption (M1), a counter-based gamma mode (M2), cipher feedback (M3), a 16-round MAC,
 * and key wrapping that combines a MAC with two CFB passes. The S-box and key must be set first.
 * All modes and the MAC then share one sync register, its byte position and the M2 start flag, so
 * each stream begins with SetSync or ClearSync, and interleaving modes mid-stream mixes their
 * state.
 */
package ua.jalnedex.author.cryptolib;

/* GOST 28147 implementation */
public class Gost28147 {

    /**
     * Fixed 8-byte sync for the outer CFB layer of WrapKey and UnwrapKey; both must use the same
     * value for unwrapping to undo wrapping.
     */
    private static byte[] syncWrapIV1 = { 0x4A, (byte) 0xDD, (byte) 0xA2, 0x2C, 0x79, (byte) 0xE8, 0x21,
            0x05 };

    // S-box row xoring table
    private int[] sBoxTable = new int[256 * 4];

    // Round keys
    private int[] roundKeys = new int[32 * 3 / 2];

    // Sync register & sync pointer
    private byte Sync[] = new byte[8];
    /**
     * Byte position 0..7 within the current 8-byte block. It is kept between calls so streams can
     * be fed in chunks of any length, and a new block is produced or absorbed only when it returns
     * to 0.
     */
    private int syncPos;
    /**
     * True until the first M2Enc call after SetSync or ClearSync; that call encrypts Sync once in
     * place before counting starts.
     */
    private boolean m2First;

    /**
     * Encrypted copy of the counter in M2 mode; the counter itself stays in Sync so it can be
     * advanced for the next block.
     */
    private byte[] m2Block = new byte[8];

    /**
     * A new array and int are already zero, so the visible effect here is setting m2First.
     */
    public Gost28147() {
        ClearSync();
    }

    public Gost28147(byte[] s, byte[] key) {
        this(s, key, false);
    }

    /**
     * bof selects the packing of s (SetSBoxBOF instead of SetSBox). A null s or key leaves the
     * matching table all zero, so it has to be set before any cipher call.
     */
    public Gost28147(byte[] s, byte[] key, boolean bof) {
        this();
        if (s != null) {
            if (bof) {
                this.SetSBoxBOF(s);
            } else {
                this.SetSBox(s);
            }
        }
        if (key != null) {
            this.SetKey(key);
        }
    }

    /**
     * Advances the M2 counter: Sync is read as two little-endian 32-bit words, C1 gets a sum
     * modulo 2^32 and C2 a sum modulo 2^32-1.
     */
    private void AddSyncC1C2() {
        /*
         * the 64-bit sync is considered a couple of 32-bit integers (byte zero of
         * Sync <-> byte zero of C1)
         */

        int c1 = (Sync[0] & 0x000000ff) + ((Sync[1] << 8) & 0x0000ff00) + ((Sync[2] << 16) & 0x00ff0000) + ((Sync[3] << 24) & 0xff000000);
        int c2 = (Sync[4] & 0x000000ff) + ((Sync[5] << 8) & 0x0000ff00) + ((Sync[6] << 16) & 0x00ff0000) + ((Sync[7] << 24) & 0xff000000);

        // C2 <- C2 + 0x01010104 (modulo 2^32 - 1)
        long l = (c2 & 0xffffffffL) + 0x01010104L;
        // The carry out of bit 32 is added back, folding the sum modulo 2^32-1: C2 = 0xFFFFFFFF
        // gives l = 0x101010103, plus carry 1 gives 0x101010104, and the cast keeps 0x01010104.
        c2 = (int) (l + (l >> 32));

        // C1 <- C1 + 0x01010101 (modulo 2^32)
        c1 += 0x01010101;

        Sync[0] = (byte) c1;
        Sync[1] = (byte) (c1 >>> 8);
        Sync[2] = (byte) (c1 >>> 16);
        Sync[3] = (byte) (c1 >>> 24);

        Sync[4] = (byte) c2;
        Sync[5] = (byte) (c2 >>> 8);
        Sync[6] = (byte) (c2 >>> 16);
        Sync[7] = (byte) (c2 >>> 24);

    }

    /**
     * Runs 32 rounds in place on the 8 bytes at offset. Each loop pass does one round into each
     * half, so no swap is needed inside the loop, and the final swap is done on write-back.
     * keyOffset selects 32 consecutive roundKeys: with the SetKey layout, 0 gives k0..k7 three
     * times then k7..k0 (encryption), and 16 gives k0..k7 then k7..k0 three times (decryption).
     */
    private void MagmaCycleE(byte[] IV, int offset, int keyOffset) {
        // ----------------------------------------------------------------------------
        int a1,a0;

        // convert data to 32-bit integers (a0 - low significant part)
        a0 = (IV[offset + 0] & 0x000000ff) | ((IV[offset + 1] << 8) & 0x0000ff00)
                | ((IV[offset + 2] << 16) & 0x00ff0000) | ((IV[offset + 3] << 24) & 0xff000000);
        a1 = (IV[offset + 4] & 0x000000ff) | ((IV[offset + 5] << 8) & 0x0000ff00)
                | ((IV[offset + 6] << 16) & 0x00ff0000) | ((IV[offset + 7] << 24) & 0xff000000);

        // ----------------------------------------------------------------------------
        /*
         * data ciphering 32 rounds
         */
        for (int i = 0; i < 16; i++) {
            // key addition
            // The int sum wraps, so the key addition is modulo 2^32. temp >>> 24
            // already lies in 0..255, so the last table index needs no mask.
            int temp = a0 + roundKeys[keyOffset];

            // S-box substitution and cyclic shift <<<11
            a1 ^= (sBoxTable[temp & 0xff] ^ sBoxTable[256 + ((temp >>> 8) & 0xff)] ^
                    sBoxTable[512 + ((temp >>> 16) & 0xff)] ^ sBoxTable[768 + (temp >>> 24)]);

            // key addition
            temp = a1 + roundKeys[keyOffset + 1];

            // S-box substitution and cyclic shift <<<11 & xor halfs between
            // them
            a0 ^= (sBoxTable[temp & 0xff] ^ sBoxTable[256 + ((temp >>> 8) & 0xff)] ^
                    sBoxTable[512 + ((temp >>> 16) & 0xff)] ^ sBoxTable[768 + (temp >>> 24)]);

            keyOffset += 2;
        }

        // ----------------------------------------------------------------------------
        // convert data back to byte array, halves swapped after the last round
        IV[offset + 0] = (byte) a1;
        IV[offset + 1] = (byte) (a1 >>> 8);
        IV[offset + 2] = (byte) (a1 >>> 16);
        IV[offset + 3] = (byte) (a1 >>> 24);
        IV[offset + 4] = (byte) a0;
        IV[offset + 5] = (byte) (a0 >>> 8);
        IV[offset + 6] = (byte) (a0 >>> 16);
        IV[offset + 7] = (byte) (a0 >>> 24);

    }

    /**
     * Runs 16 rounds with roundKeys 0..15, that is k0..k7 twice, on IV[0..7]. Unlike MagmaCycleE
     * it writes the halves back unswapped. Only MAC, GetMAC4 and GetMAC8 call it.
     */
    private void MagmaCycleMAC(byte[] IV) {
        // ----------------------------------------------------------------------------
        int a1,a0;

        // convert data to 32-bit integers (a0 - low significant part)
        a0 = (IV[0] & 0x000000ff) | ((IV[1] << 8) & 0x0000ff00) | ((IV[2] << 16) & 0x00ff0000)
                | ((IV[3] << 24) & 0xff000000);
        a1 = (IV[4] & 0x000000ff) | ((IV[5] << 8) & 0x0000ff00) | ((IV[6] << 16) & 0x00ff0000)
                | ((IV[7] << 24) & 0xff000000);

        /*
         * data ciphering 16 rounds
         */
        int key = 0;

        for (int i = 0; i < 8; i++) {
            // key addition
            int temp = a0 + roundKeys[key];

            // S-box substitution and cyclic shift <<<11
            a1 ^= (sBoxTable[temp & 0xff] ^ sBoxTable[256 + ((temp >>> 8) & 0xff)] ^
                    sBoxTable[512 + ((temp >>> 16) & 0xff)] ^ sBoxTable[768 + (temp >>> 24)]);

            // key addition
            temp = a1 + roundKeys[key + 1];

            // S-box substitution and cyclic shift <<<11 & xor halfs between
            // them
            a0 ^= (sBoxTable[temp & 0xff] ^ sBoxTable[256 + ((temp >>> 8) & 0xff)] ^
                    sBoxTable[512 + ((temp >>> 16) & 0xff)] ^ sBoxTable[768 + (temp >>> 24)]);

            key += 2;
        }

        // ----------------------------------------------------------------------------
        // convert data back to byte array
        IV[0] = (byte) a0;
        IV[1] = (byte) (a0 >>> 8);
        IV[2] = (byte) (a0 >>> 16);
        IV[3] = (byte) (a0 >>> 24);
        IV[4] = (byte) a1;
        IV[5] = (byte) (a1 >>> 8);
        IV[6] = (byte) (a1 >>> 16);
        IV[7] = (byte) (a1 >>> 24);

    }

    /**
     * Parses hex with the last character as the low nibble of byte 0, so the result is
     * little-endian: "0A1B" gives {0x1B, 0x0A}, and odd-length "ABC" gives {0xBC, 0x0A}. A non-hex
     * character makes Integer.parseInt throw NumberFormatException.
     */
    public static byte[] getVector(String s) {
        byte[] vector = new byte[(s.length() + 1) >> 1];

        int idx = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            vector[idx >> 1] |= Integer.parseInt(s.substring(i, i + 1), 16) << ((idx & 1) * 4);
            idx++;
        }

        return vector;
    }

    /**
     * Swaps mirrored pairs in place; the middle byte of an odd-length array stays put.
     */
    private static void reverse(byte[] buf) {
        for (int i = 0; i < buf.length / 2; i++) {
            byte z = buf[i];
            buf[i] = buf[buf.length - i - 1];
            buf[buf.length - i - 1] = z;
        }
    }

    public boolean CheckMAC4(byte[] mac) {
        return CheckMAC4(mac,0);
    }

    /**
     * Finalizes the running MAC through GetMAC4, which also clears Sync. It then ORs the XOR of
     * every byte pair without stopping early. Both bytes sign-extend alike, so the XOR is zero
     * only when they are equal.
     */
    public boolean CheckMAC4(byte[] mac, int offset) {
        byte[] calcMac = new byte[4];
        GetMAC4(calcMac);

        int check = (calcMac[0] ^ mac[0 + offset]);
        check |= (calcMac[1] ^ mac[1 + offset]);
        check |= (calcMac[2] ^ mac[2 + offset]);
        check |= (calcMac[3] ^ mac[3 + offset]);

        return check == 0;
    }

    public boolean CheckMAC8(byte[] mac) {
        return CheckMAC8(mac, 0);
    }

    /**
     * Same check over the full 8-byte MAC; each XOR of two bytes fits back into the byte
     * accumulator.
     */
    public boolean CheckMAC8(byte[] mac, int offset) {
        byte[] calcMac = new byte[8];
        GetMAC8(calcMac);

        byte check = 0;
        for (int i = 0; i < 8; i++) {
            check |= (calcMac[i] ^ mac[i + offset]);
        }

        return check == 0;
    }

    /**
     * Zeroes round keys and sync state; the S-box table stays loaded.
     */
    public void Cleanup() {
        for (int i = 0; i < roundKeys.length; i++) {
            roundKeys[i] = 0;
        }
        ClearSync();
    }

    /**
     * Start state for a MAC or a stream: zero register, position 0, and M2 set to encrypt the
     * register again on its next call.
     */
    public void ClearSync() {
        for (int i = 0; i < 8; ++i) {
            Sync[i] = 0;
        }

        syncPos = 0;
        m2First = true;
    }

    public void GetMAC4(byte[] mac) {
        GetMAC4(mac,0);
    }

    /**
     * A pending partial block is encrypted as if zero-padded, since its unused Sync bytes were
     * never XORed. A whole number of blocks was already encrypted by MAC, so nothing more happens.
     * The first 4 bytes form the MAC, and ClearSync readies the instance for a new one.
     */
    public void GetMAC4(byte[] mac, int offset) {
        if (syncPos != 0) {
            MagmaCycleMAC(Sync);
        }

        for (int i = 0; i < 4; i++) {
            mac[i + offset] = Sync[i];
        }
        ClearSync();
    }

    public void GetMAC8(byte[] mac) {
        GetMAC8(mac,0);
    }

    /**
     * Same as GetMAC4 but copies all 8 bytes of the register.
     */
    public void GetMAC8(byte[] mac, int offset) {
        if (syncPos != 0) {
            MagmaCycleMAC(Sync);
        }

        for (int i = 0; i < 8; i++) {
            mac[i + offset] = Sync[i];
        }
        ClearSync();
    }

    public void M1Dec(byte[] d, int len) {
        M1Dec(d,0,len);
    }

    /**
     * Decrypts whole blocks in place, each on its own. len is rounded down to a multiple of 8, so
     * 13 bytes decrypt one block and leave 5 unchanged. Sync state is neither used nor changed.
     */
    public void M1Dec(byte[] d, int offset, int len) {
        len &= ~7;
        while (len != 0) {
            // decryption key schedule starts at round key 16
            MagmaCycleE(d, offset, 16);
            len -= 8;
            offset += 8;
        }
    }

    public void M1Enc(byte[] d, int len) {
        M1Enc(d,0,len);
    }

    /**
     * Block-by-block encryption with the same rounding of len as M1Dec.
     */
    public void M1Enc(byte[] d, int offset, int len) {
        len &= ~7;
        while (len != 0) {
            MagmaCycleE(d, offset, 0);
            len -= 8;
            offset += 8;
        }
    }

    public void M2Dec(byte[] d, int len) {
        M2Dec(d,0,len);
    }

    /**
     * The gamma is only XORed into the data, so decryption is the same operation as encryption.
     */
    public void M2Dec(byte[] d, int offset, int len) {
        M2Enc(d,offset,len);
    }

    public void M2Enc(byte[] d, int len) {
        M2Enc(d,0,len);
    }

    /**
     * The first call after SetSync encrypts Sync once as the counter start. At each block boundary
     * AddSyncC1C2 advances the counter, and its encrypted copy in m2Block supplies 8 gamma bytes.
     * Because syncPos carries over, any split of a message into chunks gives the same output.
     */
    public void M2Enc(byte[] d, int offset, int len) {
        if (m2First) {
            MagmaCycleE(Sync, 0, 0);
            m2First = false;
        }

        while (len > 0) {

            // The counter is advanced before the first block too, so the encrypted start value
            // itself is never used as gamma.
            if (syncPos == 0) {
                AddSyncC1C2();

                System.arraycopy(Sync,0,m2Block,0,8);

                MagmaCycleE(m2Block, 0, 0);
            }

            // xor data with encrypted Sync
            d[offset] ^= m2Block[syncPos];

            syncPos = (syncPos + 1) & 7;
            len--;
            offset++;
        }
    }

    public void M3Dec(byte[] d, int len) {
        M3Dec(d,0,len);
    }

    /**
     * Cipher feedback: at each block boundary Sync is encrypted in place to give 8 gamma bytes.
     * Each gamma byte, once used, is replaced by the incoming ciphertext byte, which feeds the
     * next block.
     */
    public void M3Dec(byte[] d, int offset, int len) {
        while (len > 0) {

            if (syncPos == 0) {
                MagmaCycleE(Sync, 0, 0);
            }

            // Saved before the XOR overwrites it, because the ciphertext, not the plaintext, must
            // go back into Sync.
            byte ciphertext = d[offset];

            // xor data with encrypted Sync
            d[offset] ^= Sync[syncPos];
            Sync[syncPos] = ciphertext;

            syncPos = (syncPos + 1) & 7;
            len--;
            offset++;
        }
    }

    public void M3Enc(byte[] d, int len) {
        M3Enc(d,0,len);
    }

    /**
     * Mirror of M3Dec: after the XOR, d[offset] already holds ciphertext, so it is copied to Sync
     * directly.
     */
    public void M3Enc(byte[] d, int offset, int len) {
        while (len > 0) {

            if (syncPos == 0) {
                MagmaCycleE(Sync, 0, 0);
            }

            // xor data with encrypted Sync
            d[offset] ^= Sync[syncPos];
            Sync[syncPos] = d[offset];

            syncPos = (syncPos + 1) & 7;
            len--;
            offset++;
        }
    }

    public void MAC(byte[] d, int len) {
        MAC(d,0,len);
    }

    /**
     * Each time 8 bytes have been absorbed, the 16-round cycle runs, so syncPos is 0 after a whole
     * number of blocks. WrapKey and UnwrapKey call ClearSync before it and finish with GetMAC4.
     */
    public void MAC(byte[] d, int offset, int len) {
        while (len > 0) {
            Sync[syncPos] ^= d[offset];
            syncPos = (syncPos + 1) & 7;
            if (syncPos == 0) {
                MagmaCycleMAC(Sync);
            }
            len--;
            offset++;
        }
    }

    /**
     * Reads 32 key bytes as little-endian words k0..k7. Entries 0..23 become k0..k7 three times
     * and 24..47 become k7..k0 three times, so both key orders are a contiguous run of 32.
     */
    public void SetKey(byte[] key) {
        int k;

        for (int i = 0; i < 8; i++) {
            k = ((key[i * 4 + 0] & 0x000000ff) |
                    ((key[i * 4 + 1] << 8) & 0x0000ff00) |
                    ((key[i * 4 + 2] << 16) & 0x00ff0000) |
                    ((key[i * 4 + 3] << 24) & 0xff000000));

            roundKeys[i] = roundKeys[i + 8] = roundKeys[i + 16] = k;
            // For i = 0 this fills 31, 39 and 47, the last entry of each reversed group.
            roundKeys[31 - i] = roundKeys[39 - i] = roundKeys[47 - i] = k;
        }
    }

    /**
     * Row pair i uses Sbox[i*16..i*16+15], each byte packing a low nibble for the low 4 bits of an
     * input byte and a high nibble for its high 4 bits. For i = 1, j = 0x3A the entry joins the
     * low nibble of Sbox[26] and the high nibble of Sbox[19], moved to byte 1 and rotated. Sbox
     * needs at least 64 bytes.
     */
    public void SetSBox(byte[] Sbox) {
        // ----------------------------------------------------------------------------
        int s;
        int k;
        for (int i = 0; i <= 3; i++)
            for (int j = 0; j <= 255; j++) {
                // i - number of SBox row pair
                // j - indexing the row (256 bytes)
                // k - result

                k = (Sbox[i * 16 + (j & 0x0f)] & 0x0f) + (Sbox[i * 16 + (j >> 4)] & 0xf0);

                // shift the row by 11 digits left
                s = (k << (i * 8));
                // Rotates left by 11; the two parts share no bits, so + acts as OR. Each table
                // fills only its own byte and rotation distributes over XOR, so XORing one entry
                // per table in the cycle gives the rotated substitution of the whole word.
                s = (s << 11) + (s >>> 21);

                // xor table byte
                sBoxTable[i * 256 + j] = s;
            }

    }

    /**
     * Same tables from another packing. In each 16-byte group, bytes 0..7 hold the 16 results for
     * the low 4 bits and bytes 8..15 those for the high 4 bits, two per byte with the high nibble
     * first. Entries fill in index order: entry 0x3A takes its high nibble from the low nibble of
     * byte 9 and its low nibble from the high nibble of byte 5.
     */
    public void SetSBoxBOF(byte[] Sbox) {
        int s;
        int k;
        int idx = 0;

        for (int i = 0; i <= 3; i++) {
            for (int j = 0; j <= 7; j++) {
                {
                    // High nibble of byte 8+j gives the high-part result for entries whose high
                    // nibble is 2j.
                    k = (Sbox[i * 16 + 8 + j] & 0xf0);
                    for (int x = 0; x <= 7; x++) {
                        // >> 4 sign-extends a negative byte, so the mask keeps only the four
                        // wanted bits.
                        s = (((Sbox[i * 16 + x] >> 4) & 0xf) + k);
                        s = (s << (i * 8));
                        sBoxTable[idx++] = (s << 11) + (s >>> 21);

                        s = (((Sbox[i * 16 + x]) & 0xf) + k);
                        s = (s << (i * 8));
                        sBoxTable[idx++] = (s << 11) + (s >>> 21);
                    }
                }

                {
                    // Low nibble of the same byte, moved up, serves entries whose high nibble is
                    // 2j+1.
                    k = ((Sbox[i * 16 + 8 + j] << 4) & 0xf0);
                    for (int x = 0; x <= 7; x++) {
                        s = (((Sbox[i * 16 + x] >> 4) & 0xf) + k);
                        s = (s << (i * 8));
                        sBoxTable[idx++] = (s << 11) + (s >>> 21);

                        s = (((Sbox[i * 16 + x]) & 0xf) + k);
                        s = (s << (i * 8));
                        sBoxTable[idx++] = (s << 11) + (s >>> 21);
                    }
                }
            }
        }
    }

    /**
     * initVector needs at least 8 bytes; restarting position and M2 setup makes the next mode call
     * begin a fresh block.
     */
    public void SetSync(byte[] initVector) {
        System.arraycopy(initVector, 0, Sync, 0, 8);
        syncPos = 0;
        m2First = true;
    }

    /**
     * Undoes WrapKey: decrypts the whole input with the fixed sync and reverses it, recovering
     * [8-byte sync][key][4-byte MAC]. It then decrypts key and MAC under that sync and returns the
     * key only if a fresh MAC over it matches, else null. len 12 is sync plus MAC with an empty
     * key; len 44 yields a 32-byte key.
     */
    public byte[] UnwrapKey(byte[] key, int offset, int len) {
        if (len < 12) {
            return null;
        }

        byte[] wrappedKey = new byte[len];
        System.arraycopy(key,offset,wrappedKey,0,len);

        SetSync(syncWrapIV1);
        M3Dec(wrappedKey, 0, len);

        reverse(wrappedKey);

        // SetSync reads only bytes 0..7, which hold the plain sync at this point.
        SetSync(wrappedKey);

        M3Dec(wrappedKey, 8, len - 8);
        // The MAC must start from a zero register, not from the CFB state left by M3Dec.
        ClearSync();
        MAC(wrappedKey, 8, len - 8 - 4);
        if (CheckMAC4(wrappedKey, len - 4)) {
            byte[] unwrappedKey = new byte[len - 8 - 4];
            System.arraycopy(wrappedKey, 8, unwrappedKey, 0, unwrappedKey.length);

            // Zeroes the working copy once the key has been copied out.
            for (int i = 0; i < len; i++) {
                wrappedKey[i] = 0;
            }
            return unwrappedKey;
        }

        return null;
    }

    /**
     * Lays out [initVector][key][4-byte MAC of key] and CFB-encrypts key and MAC under initVector.
     * It then reverses the whole buffer and CFB-encrypts all of it under the fixed sync. The
     * output is len + 12 bytes.
     */
    public byte[] WrapKey(byte[] initVector, byte[] key, int offset, int len) {
        byte[] wrappedKey = new byte[8 + len + 4];
        System.arraycopy(key, offset, wrappedKey, 8, len);

        ClearSync();
        MAC(wrappedKey, 8, len);
        GetMAC4(wrappedKey, 8 + len);

        System.arraycopy(initVector, 0, wrappedKey, 0, 8);
        SetSync(initVector);

        M3Enc(wrappedKey, 8, len + 4);

        // Reversing moves initVector to the end before the outer pass, so UnwrapKey has to strip
        // the outer layer and reverse before it can read the sync.
        reverse(wrappedKey);

        SetSync(syncWrapIV1);
        M3Enc(wrappedKey, 0, wrappedKey.length);

        return wrappedKey;
    }

    /**
     * Zeroes the round keys when the garbage collector finalizes the object; sync and tables are
     * left as they are.
     */
    @Override
    public void finalize() {
        for (int i = 0; i < roundKeys.length; i++) {
            roundKeys[i] = 0;
        }
    }
}
