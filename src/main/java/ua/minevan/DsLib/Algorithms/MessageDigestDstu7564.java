/*
 * Adapts a Dstu7564 engine to the MessageDigestAlg interface. The digest size chosen at
 * construction sets the reported block size and OID, both update overloads feed the engine
 * directly, and getDigest returns the engine's final digest.
 */
package ua.minevan.DsLib.Algorithms;

import ua.jalnedex.author.cryptolib.Dstu7564;

/**
 * Wrapper to ua.jalnedex.author.cryptolib.Dstu7564
 */
public class MessageDigestDstu7564 extends MessageDigestAlg {

    private Dstu7564 digestEngine;

    MessageDigestDstu7564(int digestSize) {
        digestEngine = new Dstu7564(digestSize);
    }

    @Override
    public int getBlockSize() {
        // Only a 32-byte digest reports a 64-byte block; 48, 64 or any other size reports 128.
        if (digestEngine.getDigestSize() == 32)
            return 64;
        else
            return 128;
    }

    @Override
    public String getOid() {
        switch (digestEngine.getDigestSize()) {
            case 32:
                return "1.2.804.2.1.1.1.1.2.2.1";
            case 48:
                return "1.2.804.2.1.1.1.1.2.2.2";
            case 64:
                return "1.2.804.2.1.1.1.1.2.2.3";
        }
        // Sizes other than 32, 48 and 64 bytes have no OID here.
        return null;
    }

    @Override
    public byte[] getParams() {
        return null;
    }

    @Override
    public void update(byte[] buf) {
        digestEngine.update(buf, 0, buf.length);
    }

    @Override
    public void update(byte[] buf, int offset, int len) {
        digestEngine.update(buf, offset, len);
    }

    @Override
    public byte[] getDigest() {
        return digestEngine.finalDigest();
    }
}
