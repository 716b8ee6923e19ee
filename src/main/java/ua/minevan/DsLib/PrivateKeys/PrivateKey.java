/*
 * Serves as the default for every key operation: methods throw DsInvalidOperationException or
 * return null, and subclasses replace only what they support. Callers can hold any key as a
 * PrivateKey and learn from the exception which operations it lacks.
 */
package ua.minevan.DsLib.PrivateKeys;

import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidOperationException;

/**
 * Base of the private keys, in files or on tokens. Every operation that a key type does not offer
 * throws DsInvalidOperationException; key types override what they can do.
 * <p/>
 * Signing is signatureUpdate, then signatureGet; digestUpdate/digestGet hash with the key's digest.
 */
public class PrivateKey {

	public byte[] agreementCreateSecret(byte[] anotherSidePubKey, int mode) throws DsException {
		throw new DsInvalidOperationException();
	}

	public byte[] decryptSessionKey(String wrapOid, byte[] wrapParams, byte[] encKey,
			String origOid, byte[] origKey, byte[] ukm) throws DsException {
		throw new DsInvalidOperationException();
	}

	/**
	 * Removes the key from its store; only token keys have one.
	 */
	public void deleteContainer() throws DsException {
		throw new DsInvalidOperationException();
	}

	public void digestUpdate(byte[] data) throws DsException {
		throw new DsInvalidOperationException();
	}

	public byte[] digestGet() throws DsException {
		throw new DsInvalidOperationException();
	}

	public void signatureUpdate(byte[] data) throws DsException {
		throw new DsInvalidOperationException();
	}

	public byte[] signatureGet() throws DsException {
		throw new DsInvalidOperationException();
	}

	/**
	 * The signature as it stands in the signature BIT STRING of a certificate or a request.
	 */
	public byte[] signatureGetAsRequest() throws DsException {
		// By default this gives the same bytes as signatureGet; a subclass overrides it when the
		// two forms differ.
		return signatureGet();
	}

	public byte[] getPublicKeyInfo() throws DsException {
		throw new DsInvalidOperationException();
	}

	/**
	 * @return the key as PKCS#8 PrivateKeyInfo
	 */
	public byte[] getEncoded() throws DsException {
		throw new DsInvalidOperationException();
	}

	public void setDigestAlg(String digestOid, byte[] digestParams) throws DsException {
		throw new DsInvalidOperationException();
	}

	/**
	 * Null stands for no algorithm set; the parameter getters below return null in the same way.
	 */
	public String getDigestOid() {
		return null;
	}

	public byte[] getDigestParams() {
		return null;
	}

	public String getSignatureOid() {
		return null;
	}

	public byte[] getSignatureParams() {
		return null;
	}

	public String getHashWithSignOid() {
		return null;
	}

	public byte[] getHashWithSignParams() {
		return null;
	}

	/**
	 * Wipes the key material held in memory.
	 */
	public void cleanup() {
	}

	/**
	 * @return an independent copy, or null when the key cannot be copied
	 */
	@Override
	public PrivateKey clone() {
		// The base never copies, so callers must handle null.
		return null;
	}
}
