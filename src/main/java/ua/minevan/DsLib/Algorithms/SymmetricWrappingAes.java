/*
 * Wraps and unwraps keys with AES by the RFC 3394 algorithm, under a key-encryption key that the
 * constructor derives once through the RFC 5753 routine of SymmetricWrappingDes3. wrap adds the A6
 * integrity block and runs six rounds over 64-bit blocks. unwrap runs the rounds backwards and
 * rejects the result unless the pattern reappears.
 */
package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SymmetricWrappingAes extends SymmetricWrappingAlg {
	private String kdfOid;
	private byte [] param;
	byte [] kekOctets;
	private Cipher aes;
	
	/**
	 * keyLen is in bits, so a value of 256 gives a 32-byte KEK. If no AES cipher is available, aes
	 * stays null and both wrap and unwrap return null.
	 */
	SymmetricWrappingAes(String kdfOid, byte[] param, int keyLen, byte [] zAgree, byte [] info, MessageDigestAlg ag, CryptoAlgorithmFactory algs) {
		this.kdfOid = kdfOid;
		this.param = param.clone();
		kekOctets = SymmetricWrappingDes3.deriveRfc5753(keyLen, zAgree, param, info, ag);
		try {
			aes = Cipher.getInstance("AES/ECB/NOPADDING");
		} catch (Exception e) {
			aes = null;
		}
	}
	
	private byte [] bitConverterGetBytes(int val) {
		return new byte [] { (byte)val, (byte)(val>>8), (byte)(val>>16), (byte)(val>>24) };
	}

	@Override
	public String getOid() {
		return kdfOid;
	}

	@Override
	public byte[] getParams() {
		return param;
	}

	@Override
	public byte[] unwrap(byte[] data) {
		if (aes==null || data==null || data.length<16) return null;
		//rfc3394 unwrap algorithm
		int n = (data.length-8)/8;
		// Bytes 0-7 of a hold A and bytes 8-15 hold the current R[i], so each step is one 16-byte
		// AES block processed in place.
		byte [] a = new byte[16];
		byte [] r = new byte[n*8];
		System.arraycopy(data, 0, a, 0, 8);
		System.arraycopy(data, 8, r, 0, n*8);
		try {
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kekOctets, "AES"));
			for(int j=5; j>=0; j--) for(int i=n-1; i>=0; i--) {
				byte [] counter = bitConverterGetBytes(n*j+i+1);
				// The step count t goes into the low four bytes of A, big-endian. Because counter
				// is little-endian, t=5 changes only a[7].
				for(int u=0; u<4; u++) a[7-u] ^= counter[u];
				System.arraycopy(r, i*8, a, 8, 8);
				aes.update(a, 0, 16, a, 0);
				System.arraycopy(a, 8, r, i*8, 8);
			}
		} catch (Exception e) {
			return null;
		}
		//check rest of content
		//equal to a6a6a6a6a6a6a6a6 (rfc3394)
		byte z = 0;
		for(int i=0; i<8; i++) z |= a[i]^(byte)0xa6;
		if (z!=0) return null;
		Arrays.fill(a, (byte)0);
		return r;
	}

	@Override
	public byte[] wrap(byte[] data) {
		if (aes==null) return null;
		//rfc3394 wrap algorithm
		int n = data.length/8;
		byte [] a = new byte[16];
		byte [] r = new byte[8*(n+1)];
		System.arraycopy(data, 0, r, 8, n*8);
		for(int i=0; i<8; i++) a[i] = (byte) 0xa6;
		try {
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kekOctets, "AES"));
			for(int j=0; j<6; j++) for(int i=1; i<=n; i++) {
				System.arraycopy(r, i*8, a, 8, 8);
				aes.update(a, 0, 16, a, 0);
				byte [] counter = bitConverterGetBytes(n*j+i);
				for(int u=0; u<4; u++) a[7-u] ^= counter[u];
				System.arraycopy(a, 8, r, i*8, 8);
			}
		} catch (Exception e) {
			return null;
		}
		System.arraycopy(a, 0, r, 0, 8);
		return r;
	}
	
}
