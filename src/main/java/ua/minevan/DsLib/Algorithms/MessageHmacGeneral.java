/*
 * Builds HMAC over any MessageDigestAlg. A key longer than the block size is hashed first. The
 * first update, or getDigest, feeds the key XORed with 0x36 before the message bytes. getDigest
 * then hashes the key XORed with 0x5C followed by the inner result. One digest instance computes
 * the key hash, the inner hash and the outer hash, so this relies on it starting afresh after each
 * getDigest.
 */
package ua.minevan.DsLib.Algorithms;

/**
 * General implementation of HMAC. Can be constructed from any hash function available.
 */
public class MessageHmacGeneral extends MessageDigestAlg {

    private MessageDigestAlg digestAlg;

    private byte[] key;

    /**
     * True once the inner pad has been fed for the current message; getDigest clears it so the
     * next update starts a new message.
     */
    private boolean initialized;

    public MessageHmacGeneral(MessageDigestAlg digestAlg, byte[] key) {
        this.digestAlg = digestAlg;
        initialized = false;
        if (key.length > digestAlg.getBlockSize()) {
            digestAlg.update(key);
            this.key = digestAlg.getDigest();
        } else {
            this.key = key.clone();
        }
    }

    private void startHmac(int xor) {
        int blockSize = digestAlg.getBlockSize();
        byte[] block = new byte[blockSize];
        // Zero-pads the key to one block; keys longer than the block size were replaced by their
        // hash in the constructor.
        System.arraycopy(key, 0, block, 0, key.length);
        for (int i = 0; i < blockSize; i++)
            block[i] ^= xor;
        digestAlg.update(block);
    }

    @Override
    protected void finalize() throws Throwable {
        if (key != null)
            for (int i = 0; i < key.length; i++) key[i] = 0;
        super.finalize();
    }

    @Override
    public int getBlockSize() {
        return digestAlg.getBlockSize();
    }

    @Override
    public String getOid() {
        return digestAlg.getOid();
    }

    @Override
    public byte[] getParams() {
        return digestAlg.getParams();
    }

    @Override
    public void update(byte[] buf) {
        if (!initialized) {
            startHmac(0x36);
            initialized = true;
        }
        digestAlg.update(buf);
    }

    @Override
    public void update(byte[] buf, int offset, int len) {
        if (!initialized) {
            startHmac(0x36);
            initialized = true;
        }
        digestAlg.update(buf, offset, len);
    }

    @Override
    public byte[] getDigest() {
        if (!initialized)
            startHmac(0x36);
        initialized = false;
        byte[] hash = digestAlg.getDigest();
        startHmac(0x5C);
        digestAlg.update(hash);
        return digestAlg.getDigest();
    }
}
