/*
 * Computes GOST 34.311 digests through a Gost34311 engine whose s-box comes either from
 * DER-encoded parameters or from gostDefaultSBox. The constructor parses params and keeps a
 * re-encoded copy for getParams only when the s-box is not the default. It then reorders the s-box
 * with convertSBoxToU2L before building the engine. update and getDigest forward to the engine's
 * Hash and HashEnd.
 */
package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;

import ua.jalnedex.author.cryptolib.Gost34311;

/**
 * GOST 34.311 algorithm with default or other DSTU 4145 / GOST 28147 s-box
 */
public class MessageDigestGost34311 extends MessageDigestAlg {

    static final byte[] gostDefaultSBox = {-87, -42, -21, 69, -15, 60, 112, -126, -128, -60, -106, 123, 35, 31, 94, -83,
            -10, 88, -21, -92, -64, 55, 41, 29, 56, -39, 107, -16, 37, -54, 78, 23, -8, -23, 114, 13, -58, 21, -76, 58,
            40, -105, 95, 11, -63, -34, -93, 100, 56, -75, 100, -22, 44, 23, -97, -48, 18, 62, 109, -72, -6, -59, 121,
            4};

    private byte[] pParams = null;
    private Gost34311 digestEngine;

    MessageDigestGost34311(byte[] params) {
        byte[] sbox = new byte[64];
        // A null params or a leading DER NULL tag (5) selects the default s-box; an OCTET STRING
        // tag (4) carries a custom one, and any other tag is rejected.
        if (params == null || params[0] == 5) {
            System.arraycopy(gostDefaultSBox, 0, sbox, 0, 64);
        } else if (params[0] == 4) {
            int len = params[1] & 0xFF;
            if (len == 64) {
                System.arraycopy(params, 2, sbox, 0, 64);
            } else if (len == 129 /* 0x81 */) {
                for (int i = 0; i < 64; i++)
                    sbox[i] = (byte) (0x10 * params[2 + i * 2 + 1] + params[2 + i * 2 + 2]);
            } else
                throw new IllegalArgumentException();
            // pParams stays null when the supplied s-box equals the default, so callers see the
            // same result as with no parameters; otherwise it holds a 66-byte OCTET STRING with a
            // 64-byte body.
            if (!Arrays.equals(sbox, gostDefaultSBox)) {
                pParams = new byte[66];
                pParams[0] = 4;
                pParams[1] = 64;
                System.arraycopy(sbox, 0, pParams, 2, 64);
            }
        } else
            throw new IllegalArgumentException();
        byte[] u2l = convertSBoxToU2L(sbox);
        digestEngine = new Gost34311(u2l, null);
    }

    /**
     * Fills 16 output bytes from each 16-byte input group, because the loop advances i by two per
     * pass and pairs input byte p1+p2 with p1+p2+8. For example, i=2 gives p1=0 and p2=1, so
     * ret[2] packs the high nibbles of sbox[9] (high) and sbox[1] (low), and ret[3] packs their
     * low nibbles the same way.
     */
    static byte[] convertSBoxToU2L(byte[] sbox) {
        byte[] ret = new byte[64];
        for (int i = 0; i < 64; i++) {
            int p1 = i & 0xF0;
            int p2 = (i >> 1) & 0x07;
            ret[i++] = (byte) ((sbox[p1 + p2 + 8] & 0xF0) | (sbox[p1 + p2] >> 4) & 0x0F);
            ret[i] = (byte) (sbox[p1 + p2] & 0x0F | (sbox[p1 + p2 + 8] << 4));
        }
        return ret;
    }

    @Override
    public int getBlockSize() {
        return 32;
    }

    @Override
    public String getOid() {
        return "1.2.804.2.1.1.1.1.2.1";
    }

    @Override
    public byte[] getParams() {
        return pParams;
    }

    @Override
    public void update(byte[] buf) {
        digestEngine.Hash(buf, 0, buf.length);
    }

    @Override
    public void update(byte[] buf, int offset, int len) {
        digestEngine.Hash(buf, offset, len);
    }

    @Override
    public byte[] getDigest() {
        return digestEngine.HashEnd();
    }
}
