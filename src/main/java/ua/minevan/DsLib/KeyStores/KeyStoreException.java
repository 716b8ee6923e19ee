/*
 * Checked key store error with an optional message and cause.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreException extends Exception {
	public KeyStoreException() {
	}

	public KeyStoreException(String argMessage, Throwable error) {
		super(argMessage, error);
	}

}
