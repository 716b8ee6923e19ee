/*
 * Key store exception without a message; its class alone tells catching code what happened.
 */
package ua.minevan.DsLib.KeyStores;

public class KeyStoreNoMemoryException extends KeyStoreException {
	public KeyStoreNoMemoryException() {
	}
}
