/*
 * Sets the contract for symmetric key wrapping: the algorithm's OID and encoded parameters, a
 * wrap, and an unwrap that reverses it.
 */
package ua.minevan.DsLib.Algorithms;

/**
 * Abstract SymmetricWrappingAlg is interface to symmetric key wrapping algorithms.
 * <p/>
 * Use {@link CryptoAlgorithmFactory#getSymmetricWrappingAlg} to instantiate it.
 */
public abstract class SymmetricWrappingAlg
{
	public abstract String getOid();

	public abstract byte[] getParams();

	public abstract byte[] wrap(byte[] data);

	/**
	 * @return the unwrapped key, or null when the data does not unwrap
	 */
	public abstract byte[] unwrap(byte[] data);
}
