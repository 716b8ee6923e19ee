/*
 * Adapts a block-cipher engine's MAC calls to MessageDigestAlg. The MAC it returns is as long as
 * the cipher block.
 */
package ua.minevan.DsLib.Algorithms;

import ua.jalnedex.author.cryptolib.Dstu7624;

public class MacingDstu7624CMAC extends MessageDigestAlg
{
	private Dstu7624 dstuEngine;
	
	MacingDstu7624CMAC(int BlockSize, byte[] params, byte[] key, int KeyLen) {
		dstuEngine = new Dstu7624(BlockSize, KeyLen, key);
	}
	
	@Override
	public int getBlockSize() {
		return dstuEngine.GetBlockSize();
	}

	@Override
	public byte[] getDigest() {
		byte[] result = new byte[dstuEngine.GetBlockSize()];
		dstuEngine.GetMAC(result, 0, result.length * 8);		
		// SetIV with a null vector follows GetMAC, matching the way the other MAC classes here
		// clear their chaining state in getDigest.
		dstuEngine.SetIV(null, 0);
		return result;
	}

	@Override
	public String getOid() {
		// Builds the last OID arc from the sizes. Taking the sizes in bytes, a 32-byte key with a
		// 16-byte block gives 32/32 + 1 + 2 = 4, and adding 0x30 turns that into the character
		// '4'.
		int c = dstuEngine.GetKeySize() / 32 + 1;
		if (dstuEngine.GetKeySize() != dstuEngine.GetBlockSize())
			c += 2;
		c += 0x30;
		return "1.2.804.2.1.1.1.1.1.3.4." + (char)c;
	}

	@Override
	public byte[] getParams() {
		return null;
	}

	@Override
	public void update(byte[] data) {
		dstuEngine.UpdateMAC(data, 0, data.length);
	}

	@Override
	public void update(byte[] data, int ofs, int len) {
		dstuEngine.UpdateMAC(data, ofs, len);
	}
}
