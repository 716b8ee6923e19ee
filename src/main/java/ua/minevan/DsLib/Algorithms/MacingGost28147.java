/*
 * Computes an 8-byte MAC with a GOST 28147 engine. The S-box comes from the optional DER
 * parameters or from the default parameter set.
 */
package ua.minevan.DsLib.Algorithms;

import ua.jalnedex.author.cryptolib.Gost28147;

public class MacingGost28147 extends MessageDigestAlg
{
	private Gost28147 gostEngine;
	private byte[] pParams;
	
	MacingGost28147(int BlockSize, byte[] params, byte[] key) {
		pParams = null;
		int keyParamOfs = 0;
		int ivParamOfs = 0;

		if (params != null) {
			// The accepted layouts are an octet string of 8 bytes (an IV) or of 64 bytes (an
			// S-box), or a sequence whose first element sits at offset 2. That element is either a
			// 64-byte S-box, or an 8-byte IV followed at offset 12 by a 64-byte S-box whose data
			// starts at offset 14.
			if (params[0] == (byte)0x04 && params[1] == 8)
				ivParamOfs = 2;
			if (params[0] == (byte)0x04 && params[1] == 64)
				keyParamOfs = 2;
			if (params[0] == (byte)0x30 && params[1] >= 10) {
				if (params[3] == 64)
					keyParamOfs = 4;
				if (params[3] == 8) {
					ivParamOfs = 4;
					if (params[1] >= 76 && params[13] == 64)
						keyParamOfs = 14;
				}
			}
		}

		if (keyParamOfs != 0) {
			// Reported parameters are built only when an S-box was found, by copying the S-box and
			// IV into a copy of the defaults at offsets 14 and 4, the same offsets as the sequence
			// layout. Otherwise getParams returns null.
			pParams = ContentEncryptionGost28147.gostDefaultParams.clone();
			System.arraycopy(params, keyParamOfs, pParams, 14, 64);
			if (ivParamOfs != 0)
				System.arraycopy(params, ivParamOfs, pParams, 4, 8);
		}
		
		byte[] sBox = new byte[64];
		if (keyParamOfs != 0)
			System.arraycopy(params, keyParamOfs, sBox, 0, sBox.length);
		else
			System.arraycopy(ContentEncryptionGost28147.gostDefaultParams, 14, sBox, 0, sBox.length);
		
		gostEngine = new Gost28147(sBox, key, true);
	}
	
	@Override
	public int getBlockSize() {
		return 8;
	}

	@Override
	public byte[] getDigest() {
		byte[] result = new byte[8];
		gostEngine.GetMAC8(result, 0);
		gostEngine.ClearSync();
		return result;
	}

	@Override
	public String getOid() {
		return "1.2.804.2.1.1.1.1.1.1.4";
	}

	@Override
	public byte[] getParams() {
		return pParams;
	}

	@Override
	public void update(byte[] data) {
		gostEngine.MAC(data, 0, data.length);
	}

	@Override
	public void update(byte[] data, int ofs, int len) {
		gostEngine.MAC(data, ofs, len);
	}
}
