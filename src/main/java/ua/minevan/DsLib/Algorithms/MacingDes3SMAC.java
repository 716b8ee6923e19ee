/*
 * Computes a DES-based CBC MAC incrementally over an 8-byte chaining block, and update encrypts a
 * block only when a further byte arrives. getDigest pads the pending block according to padding,
 * encrypts it with the final cipher, truncates the result to macSize and resets. With a 16-byte
 * key, the intermediate blocks use single DES under the first 8 bytes and only the last block uses
 * two-key triple DES.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class MacingDes3SMAC extends MessageDigestAlg
{
	private int keySize;
	private int macSize;
	private int padding;
	
	private int ivPos;
	private byte[] sync;
	private Cipher des;
	private Cipher des3S;
	
	MacingDes3SMAC(int keySize, int macSize, int padding, byte[] params, byte[] key) throws NoSuchAlgorithmException
	{
		this.keySize = keySize;
		this.macSize = macSize;
		this.padding = padding;
		sync = new byte[8];
		
		byte[] desKey = new byte[24];
		byte[] des3SKey = new byte[24];
		
		// Repeating the first 8 bytes three times makes the EDE cipher act as single DES. A
		// 24-byte key replaces this with the full key below.
		System.arraycopy(key, 0, desKey, 0, 8);
		System.arraycopy(key, 0, desKey, 8, 8);
		System.arraycopy(key, 0, desKey, 16, 8);
		
		if (keySize == 16) {
			// Two-key triple DES is laid out as K1, K2, K1 in a 24-byte key.
			System.arraycopy(key, 0, des3SKey, 0, 16);
			System.arraycopy(key, 0, des3SKey, 16, 8);
		}
		
		if (keySize == 24)
			System.arraycopy(key, 0, desKey, 0, 24);
		
		try {
			des = Cipher.getInstance("DESede/ECB/NOPADDING");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DESede"));
			
			if (keySize == 16) {
				des3S = Cipher.getInstance("DESede/ECB/NOPADDING");
				des3S.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des3SKey, "DESede"));
			}
		} catch (Exception e) {
			throw new NoSuchAlgorithmException(e);
		}
	}
	
	@Override
	public int getBlockSize() {
		return 8;
	}

	@Override
	public byte[] getDigest() {

		if (padding == 1)
		{
			if (ivPos == 8) {
				try {
					des.update(sync, 0, 8, sync, 0);
				} catch (ShortBufferException e) {
				}
				ivPos = 0;
			}
			
			// Padding mode 1 XORs in 0x80 after the data, and the remaining untouched bytes act as
			// zero padding. A full pending block is encrypted first, so the marker starts a new
			// block.
			sync[ivPos++] ^= (byte)0x80;
		}

		if (padding == 7)
		{
			if (ivPos == 8) {
				try {
					des.update(sync, 0, 8, sync, 0);
				} catch (ShortBufferException e) {
				}
				ivPos = 0;
			}
			
			// Padding mode 7 fills every remaining byte with the number of bytes filled. With 3
			// pending bytes this gives five bytes of 0x05; with a full block it gives a new block
			// of eight 0x08 bytes.
			byte b = (byte)(8 - ivPos);
			while (ivPos < 8) {
				sync[ivPos++] ^= b;
			}
		}
		
		// Any other padding value adds nothing, so a partial block is finished as if zero-padded.
		try {
			if (keySize == 16)
				des3S.update(sync, 0, 8, sync, 0);
			else
				des.update(sync, 0, 8, sync, 0);
		} catch (ShortBufferException e) {
		}
		
		byte[] result = new byte[macSize];
		System.arraycopy(sync, 0, result, 0, macSize);
		Arrays.fill(sync, (byte)0);
		ivPos = 0;
		return result;
	}

	@Override
	public String getOid() {
		switch (keySize) {
		case 8:		return "1.3.14.3.2.7";		// des
		case 16:	return "1.2.840.113549.3.7"; // des3
		case 24:	return "1.2.840.113549.3.7";	// des3
		}
		return null;
	}

	@Override
	public byte[] getParams() {
		return null;
	}

	@Override
	public void update(byte[] data) {
		update(data, 0, data.length);
	}

	@Override
	public void update(byte[] data, int ofs, int len) {
		while (len > 0) {
			if (ivPos == 8) {
				try {
					des.update(sync, 0, 8, sync, 0);
				} catch (ShortBufferException e) {
				}
				ivPos = 0;
			}
			sync[ivPos++] ^= data[ofs++];
			--len;
		}
	}
}
