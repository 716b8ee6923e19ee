/*
 * Adapts a JCA MessageDigest, looked up by name in the constructor, to MessageDigestAlg. The OID
 * and block size are stored as the caller gives them rather than derived from the engine.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Wrapper for some standard digest algorithms using standard Java Cryptography Architecture classes
 */
public class MessageDigestJCA extends MessageDigestAlg {

    private MessageDigest digestEngine;
    private String oid;
    private int blockSize;

    MessageDigestJCA(String oid, String name, int blockSize) throws NoSuchAlgorithmException {
        this.oid = oid;
        // Throws NoSuchAlgorithmException when no installed provider offers the name.
        digestEngine = MessageDigest.getInstance(name);
        this.blockSize = blockSize;
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public String getOid() {
        return oid;
    }

    @Override
    public byte[] getParams() {
        // Returns a fresh DER NULL encoding on each call.
        return new byte[]{5, 0};
    }

    @Override
    public void update(byte[] buf) {
        digestEngine.update(buf);
    }

    @Override
    public void update(byte[] buf, int offset, int len) {
        digestEngine.update(buf, offset, len);
    }

    @Override
    public byte[] getDigest() {
        return digestEngine.digest();
    }
}
