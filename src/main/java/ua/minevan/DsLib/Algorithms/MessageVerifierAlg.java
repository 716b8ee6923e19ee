package ua.minevan.DsLib.Algorithms;

/**
 * Signature verifier interface for various signature algorithms in
 * <i>Algorithms</i> package.
 */
public abstract class MessageVerifierAlg {

    public abstract void update(final byte[] buf);

    public abstract void update(final byte[] buf, int offset, int len);

    /**
     * Checks sign against all data passed to update before this call.
     */
    public abstract boolean verify(final byte[] sign);
}
