/*
 * Implements the SHA-3 sponge over a state of 25 lanes of 64 bits. update XORs input bytes
 * little-endian into the state at msgPos and runs the 24-round keccak permutation each time rtb
 * rate bytes have been absorbed. getDigest appends the padding, permutes once more, reads
 * digestSize bytes from the state and calls reinit so the object can hash a new message.
 * getBlockSize reports the same rate as rtb.
 */
package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;

/**
 * Implementation of SHA-3 algorithm
 */
public class MessageDigestSha3 extends MessageDigestAlg {

    /**
     * Lane i holds bytes 8i to 8i+7 of the 200-byte state, least significant byte first.
     */
    private long state[] = new long[25];

    /**
     * digestSize is in bytes and rtb is the rate in bytes; for a 256-bit digest, rtb is (1600 -
     * 512) / 8 = 136. msgPos is the next rate byte to absorb into and is kept below rtb.
     */
    private int digestSize, rtb, msgPos;

    /**
     * One constant per round, indexed by the round number in keccak.
     */
    private final long[] RC = {0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL,
            0x8000000080008000L, 0x000000000000808BL, 0x0000000080000001L,
            0x8000000080008081L, 0x8000000000008009L, 0x000000000000008AL, 0x0000000000000088L,
            0x0000000080008009L, 0x000000008000000AL, 0x000000008000808BL, 0x800000000000008BL,
            0x8000000000008089L, 0x8000000000008003L, 0x8000000000008002L, 0x8000000000000080L,
            0x000000000000800AL, 0x800000008000000AL, 0x8000000080008081L, 0x8000000000008080L,
            0x0000000080000001L, 0x8000000080008008L};

    //Rounds
    private void keccak() {
        // Works on state in place, since tmp below is the same array and not a copy.
        for (int round = 0; round < 24; round++) {
            //Theta
            long[] tmp = state;
            // Theta: c0 to c4 are the XOR of each of the five columns, and each d combines the
            // column on one side with the other side's column rotated left by one bit.
            long c0 = tmp[0] ^ tmp[5] ^ tmp[10] ^ tmp[15] ^ tmp[20];
            long c1 = tmp[1] ^ tmp[6] ^ tmp[11] ^ tmp[16] ^ tmp[21];
            long c2 = tmp[2] ^ tmp[7] ^ tmp[12] ^ tmp[17] ^ tmp[22];
            long c3 = tmp[3] ^ tmp[8] ^ tmp[13] ^ tmp[18] ^ tmp[23];
            long c4 = tmp[4] ^ tmp[9] ^ tmp[14] ^ tmp[19] ^ tmp[24];

            long d0 = c4 ^ (c1 << 1 | c1 >>> 63);
            long d1 = c0 ^ (c2 << 1 | c2 >>> 63);
            long d2 = c1 ^ (c3 << 1 | c3 >>> 63);
            long d3 = c2 ^ (c4 << 1 | c4 >>> 63);
            long d4 = c3 ^ (c0 << 1 | c0 >>> 63);

            tmp[0] ^= d0;
            tmp[1] ^= d1;
            tmp[2] ^= d2;
            tmp[3] ^= d3;
            tmp[4] ^= d4;

            tmp[5] ^= d0;
            tmp[6] ^= d1;
            tmp[7] ^= d2;
            tmp[8] ^= d3;
            tmp[9] ^= d4;

            tmp[10] ^= d0;
            tmp[11] ^= d1;
            tmp[12] ^= d2;
            tmp[13] ^= d3;
            tmp[14] ^= d4;

            tmp[15] ^= d0;
            tmp[16] ^= d1;
            tmp[17] ^= d2;
            tmp[18] ^= d3;
            tmp[19] ^= d4;

            tmp[20] ^= d0;
            tmp[21] ^= d1;
            tmp[22] ^= d2;
            tmp[23] ^= d3;
            tmp[24] ^= d4;

            //Rho Pi
            long[] b = new long[25];
            // Rho and Pi rotate each lane by its fixed amount and move it to a new position in b.
            // b must be a separate array because Chi reads all of b while it overwrites tmp.
            b[0] = tmp[0];
            b[1] = Long.rotateLeft(tmp[6], 44);
            b[2] = Long.rotateLeft(tmp[12], 43);
            b[3] = Long.rotateLeft(tmp[18], 21);
            b[4] = Long.rotateLeft(tmp[24], 14);
            b[5] = Long.rotateLeft(tmp[3], 28);
            b[6] = Long.rotateLeft(tmp[9], 20);
            b[7] = Long.rotateLeft(tmp[10], 3);
            b[8] = Long.rotateLeft(tmp[16], 45);
            b[9] = Long.rotateLeft(tmp[22], 61);
            b[10] = Long.rotateLeft(tmp[1], 1);
            b[11] = Long.rotateLeft(tmp[7], 6);
            b[12] = Long.rotateLeft(tmp[13], 25);
            b[13] = Long.rotateLeft(tmp[19], 8);
            b[14] = Long.rotateLeft(tmp[20], 18);
            b[15] = Long.rotateLeft(tmp[4], 27);
            b[16] = Long.rotateLeft(tmp[5], 36);
            b[17] = Long.rotateLeft(tmp[11], 10);
            b[18] = Long.rotateLeft(tmp[17], 15);
            b[19] = Long.rotateLeft(tmp[23], 56);
            b[20] = Long.rotateLeft(tmp[2], 62);
            b[21] = Long.rotateLeft(tmp[8], 55);
            b[22] = Long.rotateLeft(tmp[14], 39);
            b[23] = Long.rotateLeft(tmp[15], 41);
            b[24] = Long.rotateLeft(tmp[21], 2);

            //Chi
            tmp[0] = b[0] ^ ((~b[1]) & b[2]);
            tmp[1] = b[1] ^ ((~b[2]) & b[3]);
            tmp[2] = b[2] ^ ((~b[3]) & b[4]);
            // Chi indices wrap within each row of five, so lane 3 uses b[4] and b[0].
            tmp[3] = b[3] ^ ((~b[4]) & b[0]);
            tmp[4] = b[4] ^ ((~b[0]) & b[1]);

            tmp[5] = b[5] ^ ((~b[6]) & b[7]);
            tmp[6] = b[6] ^ ((~b[7]) & b[8]);
            tmp[7] = b[7] ^ ((~b[8]) & b[9]);
            tmp[8] = b[8] ^ ((~b[9]) & b[5]);
            tmp[9] = b[9] ^ ((~b[5]) & b[6]);

            tmp[10] = b[10] ^ ((~b[11]) & b[12]);
            tmp[11] = b[11] ^ ((~b[12]) & b[13]);
            tmp[12] = b[12] ^ ((~b[13]) & b[14]);
            tmp[13] = b[13] ^ ((~b[14]) & b[10]);
            tmp[14] = b[14] ^ ((~b[10]) & b[11]);

            tmp[15] = b[15] ^ ((~b[16]) & b[17]);
            tmp[16] = b[16] ^ ((~b[17]) & b[18]);
            tmp[17] = b[17] ^ ((~b[18]) & b[19]);
            tmp[18] = b[18] ^ ((~b[19]) & b[15]);
            tmp[19] = b[19] ^ ((~b[15]) & b[16]);

            tmp[20] = b[20] ^ ((~b[21]) & b[22]);
            tmp[21] = b[21] ^ ((~b[22]) & b[23]);
            tmp[22] = b[22] ^ ((~b[23]) & b[24]);
            tmp[23] = b[23] ^ ((~b[24]) & b[20]);
            tmp[24] = b[24] ^ ((~b[20]) & b[21]);

            //Iota
            tmp[0] ^= RC[round];
        }
    }

    private void reinit() {
        msgPos = 0;
        Arrays.fill(state, 0L);
    }

    //Constructor

    MessageDigestSha3(int digestSizeBits) {
        // For each of the four sizes that have an OID, digestSize stays below rtb; for example,
        // 512 bits gives 64 and 72. getDigest can therefore read its output after a single
        // permutation.
        this.digestSize = digestSizeBits / 8;
        rtb = (1600 - digestSizeBits * 2) / 8;
        reinit();
    }

    @Override
    public int getBlockSize() {
        // Equals rtb: 200 - 2 * digestSize bytes.
        return 200 - digestSize * 2;
    }

    @Override
    public String getOid() {
        switch (digestSize * 8) {
            case 224:
                return "2.16.840.1.101.3.4.2.7";
            case 256:
                return "2.16.840.1.101.3.4.2.8";
            case 384:
                return "2.16.840.1.101.3.4.2.9";
            case 512:
                return "2.16.840.1.101.3.4.2.10";
        }
        return null;
    }

    @Override
    public byte[] getParams() {
        return new byte[]{5, 0};
    }

    @Override
    public void update(byte[] buf) {
        update(buf, 0, buf.length);
    }

    @Override
    public void update(byte[] buf, int offset, int len) {
        int p = msgPos;
        while (len-- > 0) {
            // Byte p goes into lane p / 8 at bit offset 8 * (p % 8). The 0xFF mask stops negative
            // bytes from sign-extending over the lane.
            state[p >> 3] ^= (long) (0xFF & buf[offset++]) << ((p & 7) * 8);
            // Permuting as soon as the rate is full keeps msgPos below rtb, so getDigest has a
            // free byte for its padding.
            if (++p == rtb) {
                keccak();
                p = 0;
            }
        }
        msgPos = p;
    }

    @Override
    public byte[] getDigest() {
        int p = msgPos;
        //0x06 -- for SHA3 original provided 0x1
        state[p >> 3] ^= (long) (0x06) << ((p & 7) * 8);
        state[(rtb - 1) >> 3] ^= (long) (0x80) << (((rtb - 1) & 7) * 8);
        keccak();
        byte[] ret = new byte[digestSize];
        for (int i = 0; i < digestSize; i++) {
            // Output byte i is taken from lane i / 8, low byte first, in the same order used for
            // absorbing.
            ret[i] = (byte) (state[i >> 3] >> ((i & 7) * 8));
        }
        // Resets state and msgPos so the next update starts a new message.
        reinit();
        return ret;
    }
}
