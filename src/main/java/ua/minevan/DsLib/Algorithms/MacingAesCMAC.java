/*
 * Computes an AES CMAC incrementally. update XORs input into a 16-byte chaining block and encrypts
 * that block only when the next byte arrives, so the last block is still pending when getDigest
 * runs. getDigest applies the subkey, encrypts once more, truncates the result to macSize and
 * resets the state for the next message.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class MacingAesCMAC extends MessageDigestAlg
{
	private int keyLength;
	private int macSize;
	private byte[] sync;
	private int ivPos;
	private Cipher aes;
	
	MacingAesCMAC(int keyLength, int macLength, byte[] params, byte[] key) throws NoSuchAlgorithmException
	{
		this.keyLength = keyLength;
		this.macSize = macLength;
		sync = new byte[16];
		
		try {
			byte[] aesKey = new byte[keyLength / 8];
			// Only the first keyLength/8 key bytes are used, for example 16 bytes for a 128-bit
			// key. The temporary copy is zeroed after init.
			System.arraycopy(key, 0, aesKey, 0, keyLength / 8);
			aes = Cipher.getInstance("AES/ECB/NOPADDING");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
			for (int i=0; i < aesKey.length; ++i)
				aesKey[i] = 0;
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		} catch (NoSuchPaddingException e) {
			throw new NoSuchAlgorithmException(e);
		}

		ivPos = 0;
	}

	/**
	 * Doubles a 16-byte value in the binary field. It shifts every byte left one bit, carrying
	 * across byte boundaries, and XORs 0x87 into the last byte if the top bit was set.
	 */
	private void subkeyMulx(byte[] r) {
		int carry = (r[0]>>7) & 1;
		carry *= 0x87;
		for (int i=0; i < 15; ++i) {
			r[i] = (byte)((r[i] << 1) | ((r[i+1]>>7) & 1));
		}
		r[r.length-1] = (byte)((r[r.length-1] << 1) ^ carry);
	}
	
	@Override
	public byte[] getDigest() {

		byte[] subkey = new byte[16];
		
		try {
			aes.update(subkey, 0, 16, subkey, 0);
			// Encrypting the zero block and doubling the result gives the first subkey, which is
			// used when the last block is full.
			subkeyMulx(subkey);
			
			// A partial or empty last block gets a 0x80 marker and the subkey is doubled a second
			// time. For example, with 5 pending bytes ivPos is 5, so 0x80 goes to index 5 and the
			// untouched bytes act as zero padding.
			if (ivPos < 16) {
				sync[ivPos] ^= (byte)0x80;
				subkeyMulx(subkey);
			}
			
			for (int i=0; i < 16; ++i)
				sync[i] ^= subkey[i];
			aes.update(sync, 0, 16, sync, 0);
			
			byte[] result = new byte[macSize];
			System.arraycopy(sync, 0, result, 0, macSize);

			for (int i=0; i < sync.length; ++i)
				sync[i] = 0;
			ivPos = 0;
			return result;
		} catch (ShortBufferException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public int getBlockSize() {
		return 16;
	}
	
	@Override
	public String getOid() {
		switch (keyLength) {
		case 128: return "2.16.840.1.101.3.4.1.2";
		case 192: return "2.16.840.1.101.3.4.1.22";
		case 256: return "2.16.840.1.101.3.4.1.42";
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
			if (ivPos == 16) {
				try {
					aes.update(sync, 0, 16, sync, 0);
				} catch (ShortBufferException e) {
					throw new IllegalArgumentException(e);
				}
				ivPos = 0;
			}
			sync[ivPos++] ^= data[ofs++];
			--len;
		}
	}
}
