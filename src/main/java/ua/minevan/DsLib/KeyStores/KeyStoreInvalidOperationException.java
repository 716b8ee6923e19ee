/*
 * Key store exception that passes a message and a cause on to KeyStoreException.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreInvalidOperationException extends KeyStoreException {
	public KeyStoreInvalidOperationException(String argMessage, Throwable error) {
		super(argMessage, error);
	}
}
