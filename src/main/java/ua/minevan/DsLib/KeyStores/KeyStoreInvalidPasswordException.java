/*
 * Key store exception with no message or cause; its type carries all the information.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreInvalidPasswordException extends KeyStoreException {
	public KeyStoreInvalidPasswordException() {
	}
}
