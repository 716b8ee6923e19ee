/*
 * Key store exception with only a no-argument constructor, identified solely by its type.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreNotImplementedException extends KeyStoreException {
	public KeyStoreNotImplementedException() {
	}
}
