/*
 * Defines what an asymmetric key-wrapping implementation exposes: its OID, parameters, ephemeral
 * key and wrapped key after wrap. getUkm returns null unless a subclass overrides it.
 */
package ua.minevan.DsLib.Algorithms;

/**
 * Abstract KeyWrapAlg is interface to asymmetric key wrapping (encryption) algorithms.
 * <p/>
 * Use {@link CryptoAlgorithmFactory#getWrapAlg} to instantiate KeyWrap interface.
 *
 * @see CryptoAlgorithmFactory
 */
public abstract class KeyWrapAlg
{
	public abstract String getOid();

	public abstract byte[] getParams();

	public byte[] getUkm() { return null; }

	public abstract byte[] getEphemeralKey();

	public abstract byte[] getWrappedKey();

	public abstract boolean wrap(byte[] keyToWrap);
};
