/*
 * Key store exception built with no message; callers tell it apart by type alone.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreLoginRequiredException extends KeyStoreException {
	public KeyStoreLoginRequiredException() {
	}
}
