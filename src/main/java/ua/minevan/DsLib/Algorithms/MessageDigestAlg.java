/*
 * Common contract for the digest and MAC classes: feed data with update, then getDigest returns
 * the result.
 */
package ua.minevan.DsLib.Algorithms;

public abstract class MessageDigestAlg
{
	public abstract String getOid();
	public abstract byte[] getParams();
    public abstract int getBlockSize();
    public abstract void update(byte[] input);
    public abstract void update(byte[] input, int inputOffset, int inputLen);
    public abstract byte[] getDigest();
}
