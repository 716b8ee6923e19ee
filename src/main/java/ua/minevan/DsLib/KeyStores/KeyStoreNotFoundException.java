/*
 * Key store exception that can be built bare or with a message and a cause.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreNotFoundException extends KeyStoreException {
	public KeyStoreNotFoundException() {
	}

	public KeyStoreNotFoundException(String argMessage, Throwable error) {
		super(argMessage, error);
	}
}
