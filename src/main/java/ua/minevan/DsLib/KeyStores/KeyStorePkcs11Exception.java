/*
 * Turns a PKCS11Exception into a KeyStoreException and copies its message, so callers catch only
 * key store types.
 */
package ua.minevan.DsLib.KeyStores;

import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * A key store failure reported by the PKCS#11 module; the module's exception is the cause.
 */
public class KeyStorePkcs11Exception extends KeyStoreException {
	public KeyStorePkcs11Exception(PKCS11Exception error) {
		super(error.getMessage(), error);
	}
}
