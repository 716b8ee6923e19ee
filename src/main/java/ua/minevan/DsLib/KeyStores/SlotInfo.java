/*
 * Plain data holder with public fields and no behaviour; whatever reads a slot fills it directly.
 */
package ua.minevan.DsLib.KeyStores;

/**
 * What a key store tells of one slot; flags are KeyStore.SLOTF_* bits.
 */
public class SlotInfo {
	public String description;
	public String label;
	public String serial;
	public int flags;
	public int minPasswordLength;
	public int maxPasswordLength;
	public boolean hardware;
	public boolean pinpad;
}
