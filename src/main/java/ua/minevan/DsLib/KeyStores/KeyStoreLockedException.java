/*
 * Key store exception that hands its message and cause to KeyStoreException.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreLockedException extends KeyStoreException {
	public KeyStoreLockedException(String argMessage, Throwable error) {
		super(argMessage, error);
	}
}
