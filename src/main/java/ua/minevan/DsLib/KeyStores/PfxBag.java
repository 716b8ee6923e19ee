/*
 * Mutable holder for one bag's type, encryption flag, attributes, data and public key.
 */
package ua.minevan.DsLib.KeyStores;

class PfxBag
{

	public int type;

	public boolean encrypted;

	public byte[] attribs, data;

	public byte[] pubkey;

}
