/*
 * Computes the DSTU 7564 HMAC through a Dstu7564 engine keyed in the constructor, and keeps its
 * own copy of the key. update feeds the engine. getDigest takes the tag and then re-keys the
 * engine with the stored copy, so the next update begins a new message under the same key.
 */
package ua.minevan.DsLib.Algorithms;

import ua.jalnedex.author.cryptolib.Dstu7564;

/**
 * Wrapper to ua.jalnedex.author.cryptolib.Dstu7564
 */
public class MessageMacDstu7564 extends MessageDigestAlg {

    private Dstu7564 macEngine;
    private byte[] key;

    /**
     * The key is loaded here and again after each tag; finalHMAC yields the tag over everything
     * passed to update.
     */
    MessageMacDstu7564(int digestSize, byte[] key) {
        macEngine = new Dstu7564(digestSize);
        macEngine.initHMAC(key, 0);
        this.key = key.clone();
    }

    @Override
    public int getBlockSize() {
        // 32-byte tags report a 64-byte block; every other size reports 128.
        if (macEngine.getDigestSize() == 32)
            return 64;
        else
            return 128;
    }

    @Override
    public String getOid() {
        switch (macEngine.getDigestSize()) {
            case 32:
                return "1.2.804.2.1.1.1.1.2.2.4";
            case 48:
                return "1.2.804.2.1.1.1.1.2.2.5";
            case 64:
                return "1.2.804.2.1.1.1.1.2.2.6";

        }
        // Sizes other than 32, 48 and 64 bytes have no OID.
        return null;
    }

    @Override
    public byte[] getParams() {
        return null;
    }

    @Override
    public void update(byte[] buf) {
        macEngine.update(buf, 0, buf.length);
    }

    @Override
    public void update(byte[] buf, int offset, int len) {
        macEngine.update(buf, offset, len);
    }

    @Override
    public byte[] getDigest() {
        byte[] mac = macEngine.finalHMAC();
        macEngine.initHMAC(key, 0);
        return mac;
    }
}
