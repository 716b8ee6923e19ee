/*
 * Wraps a JCE AES cipher for ECB, CBC, OFB or CFB content encryption, chosen by mode numbers 1 to
 * 4. The constructor copies the key, reads the IV and any CFB feedback size from DER-encoded
 * parameters, and picks the cipher transformation. The cipher is initialised on the first encrypt
 * or decrypt call, and that call sets the direction. Streaming methods call update, and the Final
 * methods call doFinal. getOid and getParams build the identifier and the encoded parameters from
 * the same key size, mode, IV and feedback length.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContentEncryptionAes extends ContentEncryptionAlg {
	/**
	 * True when the VM name is dalvik; only decryptFinal's in-place overload uses it to pick its
	 * copy path.
	 */
	private static boolean vmandroid = System.getProperty("java.vm.name").equalsIgnoreCase("dalvik");
	private Cipher aes;
	/**
	 * IV passed to the cipher for every mode except ECB; filled from cipherparam when one is
	 * given.
	 */
	private byte sync[] = new byte[16];
	private int keyLength;
	private int mode;
	/**
	 * CFB segment size in bits; 128 unless the parameters carry another value.
	 */
	private int feedBackLen;
	/**
	 * 0 means not yet initialised, 1 encrypt, 2 decrypt; set once by initKey.
	 */
	private int direction;
	private byte[] key;
	
	ContentEncryptionAes(int keySize, int mode, int padding, byte[] cipherparam, byte[] keyOctets) throws NoSuchAlgorithmException {
		keyLength = keySize;
		this.mode = mode;
		feedBackLen = 128;
		direction = 0;
		if (cipherparam != null) {
			// Tag 4 is a bare OCTET STRING: tag and length take two bytes, so the 16-byte IV
			// starts at offset 2.
			if (cipherparam[0] == 4) {
				System.arraycopy(cipherparam, 2, sync, 0, 16);
			}
			
			// Tag 48 is a SEQUENCE holding the OCTET STRING IV, so two headers put the IV at
			// offset 4.
			if (cipherparam[0] == 48) {
				System.arraycopy(cipherparam, 4, sync, 0, 16);
				
				// Content longer than the IV's 18 bytes holds a trailing INTEGER whose last byte
				// sits at index length+1; e.g. length 21 reads index 22, which matches getParams'
				// layout.
				if (cipherparam[1] > 18) {
					feedBackLen = cipherparam[cipherparam[1] + 1] & 0xFF; 
				}
			}
		}
		
		// The key is cut to keySize/8 bytes, e.g. 256 gives 32; keyOctets shorter than that makes
		// arraycopy throw.
		key = new byte[keySize / 8];
		System.arraycopy(keyOctets, 0, key, 0, keySize / 8);		
		
		switch(mode) {
			case 1: { //ECB
				try {
					aes = Cipher.getInstance("AES/ECB/NOPADDING");
				} catch (NoSuchPaddingException e) {
					// Rethrown so the constructor declares a single checked exception.
					throw new NoSuchAlgorithmException();
				}
			} break;
			
			case 2: { //CBC
				try {
					if (padding == 0) aes = Cipher.getInstance("AES/CBC/NOPADDING");
					if (padding == 7) aes = Cipher.getInstance("AES/CBC/PKCS5PADDING");
				} catch (NoSuchPaddingException e) {
					throw new NoSuchAlgorithmException();
				}
			} break;
			
			case 3: { //OFB
				try {
					aes = Cipher.getInstance("AES/OFB128/NOPADDING");
				} catch (NoSuchPaddingException e) {
					throw new NoSuchAlgorithmException();
				}
			} break;
			
			case 4: { //CFB
				try {
					// e.g. feedBackLen 8 gives "AES/CFB8/NOPADDING".
					aes = Cipher.getInstance("AES/CFB" + Integer.toString(feedBackLen) + "/NOPADDING");
				} catch (NoSuchPaddingException e) {
					throw new NoSuchAlgorithmException();
				}
			} break;
			
		}
	}
	
	/**
	 * ECB gets no parameter spec; every other mode gets the IV. Init failures surface as
	 * IllegalArgumentException.
	 */
	private void initKey(int dir) {
		direction = dir;
		try {
			aes.init((dir == 1) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					(mode == 1) ? null : new IvParameterSpec(sync));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public int decrypt(byte[] data, int from, int len) {
		// The first call of any encrypt or decrypt method fixes the direction; later calls never
		// reinitialise.
		if (direction == 0) initKey(2);
		try {
			// decrypt in place through a separate buffer, 128 bytes at a time
			int processed;
			int dst = from, totalWritten = 0;
			// update can emit up to one block of earlier buffered input on top of the new chunk,
			// hence 128 plus 16 bytes.
			byte blockBuf[] = new byte[128 + 16];
			while(true) {
				// Input is taken in chunks of at most 128 bytes, e.g. len 300 gives 128, 128, 44.
				if (128 <= len)	processed = 128;
				else processed = len;
				if (processed <= 0) break;
				int written = aes.update(data, from, processed, blockBuf, 0);
				// Cumulative output never exceeds cumulative input, so dst stays at or behind from
				// and writing back never overwrites unread ciphertext.
				System.arraycopy(blockBuf, 0, data, dst, written);
				dst += written;
				totalWritten += written;
				len -= processed;
				from += processed;						
			}
			
			// Clears the plaintext left in the scratch buffer.
			Arrays.fill(blockBuf, (byte)0);
			return totalWritten;
		} catch(Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public int decrypt(byte[] data, int from, int len,
			byte[] out, int offset) {
		if (direction == 0) initKey(2);
		try {
			return aes.update(data, from, len, out, offset);
		} catch (ShortBufferException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public int decryptFinal(byte[] data, int from, int len) {
		if (direction == 0) initKey(2);
		try {
			// On Dalvik, doFinal writes into a scratch array at the same offset, and the result is
			// copied back and wiped; other VMs work in place.
			if (vmandroid) {
				byte[] tmp = new byte[data.length + 16];
				int processed = aes.doFinal(data, from, len, tmp, from);
				System.arraycopy(tmp, from, data, from, processed);
				Arrays.fill(tmp, (byte)0);
				return processed;
			} else return aes.doFinal(data, from, len, data, from);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public int decryptFinal(byte[] data, int from, int len,
			byte[] out, int offset) {
		if (direction == 0) initKey(2);
		try {
			return aes.doFinal(data, from, len, out, offset);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public int encrypt(byte[] data, int from, int len) {
		
		if (direction == 0) initKey(1);
		try {
			return aes.update(data, from, len, data, from);
		} catch (ShortBufferException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public int encrypt(byte[] data, int from, int len,
			byte[] out, int offset) {
		if (direction == 0) initKey(1);
		try {
			return aes.update(data, from, len, out, offset);
		} catch (ShortBufferException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public int encryptFinal(byte[] data, int from, int len) {
		if (direction == 0) initKey(1);
		try {
			return aes.doFinal(data, from, len, data, from);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public int encryptFinal(byte[] data, int from, int len,
			byte[] out, int offset) {
		if (direction == 0) initKey(1);
		try {
			return aes.doFinal(data, from, len, out, offset);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public void finalize() {
		// Zeroes the key bytes when the object is collected.
		for(int i=0; i < key.length; i++) key[i] = 0;
	}
		
	@Override
	public byte[] getKeyOctets() {
		// Returns the internal key array itself, so finalize's zeroing also shows through this
		// reference.
		return key;
	}
	
	@Override
	public int getKeySize() {
		return keyLength / 8;
	}
		
	@Override
	public String getOid() {
		// Key sizes differ by 64 and modes run 1 to 4, so each sum is unique; e.g. 192+2 gives
		// ...4.1.22. Other combinations give null.
		switch(keyLength + mode) {
			case 128 + 1: return "2.16.840.1.101.3.4.1.1";
			case 128 + 2: return "2.16.840.1.101.3.4.1.2";
			case 128 + 3: return "2.16.840.1.101.3.4.1.3";
			case 128 + 4: return "2.16.840.1.101.3.4.1.4";
			
			case 192 + 1: return "2.16.840.1.101.3.4.1.21";
			case 192 + 2: return "2.16.840.1.101.3.4.1.22";
			case 192 + 3: return "2.16.840.1.101.3.4.1.23";
			case 192 + 4: return "2.16.840.1.101.3.4.1.24";

			case 256 + 1: return "2.16.840.1.101.3.4.1.41";
			case 256 + 2: return "2.16.840.1.101.3.4.1.42";
			case 256 + 3: return "2.16.840.1.101.3.4.1.43";
			case 256 + 4: return "2.16.840.1.101.3.4.1.44";
			
			default: return null;
		}
	}
	
	@Override
	public byte[] getParams() {
		if (mode == 1) return null;
		if (mode == 4) {
			// DER needs a leading zero byte for an INTEGER of 128 or more, e.g. 128 encodes as 00
			// 80; the zero comes from the array's default.
			int extByteCount = (feedBackLen >= 128) ? 2 : 1;
			byte[] sPar = new byte[22 + extByteCount];
			sPar[0] = 48;
			sPar[1] =  (byte)(20 + extByteCount);
			sPar[2] = 4; sPar[3] = 16;
			System.arraycopy(sync, 0, sPar, 4, 16);
			sPar[20] = 2;
			sPar[21] = (byte)extByteCount;
			sPar[21 + extByteCount] = (byte)feedBackLen;
			return sPar;
		} else {
			// Modes other than ECB and CFB encode only the IV, as an 18-byte OCTET STRING.
			byte[] sPar = new byte[18];
			sPar[0] = 4; sPar[1] = 16;
			System.arraycopy(sync, 0, sPar, 2, 16);
			return sPar;
		}
	}
}
