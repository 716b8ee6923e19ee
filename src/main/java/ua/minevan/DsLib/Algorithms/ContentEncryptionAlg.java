/*
 * Abstract contract for a symmetric content cipher: streaming encrypt and decrypt in place or into
 * a separate array, Final variants that finish the operation, and accessors for the key bytes, key
 * size, algorithm OID and encoded parameters.
 */
package ua.minevan.DsLib.Algorithms;

public abstract class ContentEncryptionAlg {
	public abstract int decrypt(byte[] data, int from, int len);
	public abstract int decrypt(byte[] data, int from, int len, byte[] out, int offset);
	public abstract int decryptFinal(byte[] data, int from, int len);
	public abstract int decryptFinal(byte[] data, int from, int len, byte[] out, int offset);
	public abstract int encrypt(byte[] data, int from, int len);
	public abstract int encrypt(byte[] data, int from, int len, byte[] out, int offset);
	public abstract int encryptFinal(byte[] data, int from, int len);
	public abstract int encryptFinal(byte[] data, int from, int len, byte[] out, int offset);
	public abstract byte[] getKeyOctets();
	public abstract int getKeySize();
	public abstract String getOid();
	public abstract byte[] getParams ();
}
