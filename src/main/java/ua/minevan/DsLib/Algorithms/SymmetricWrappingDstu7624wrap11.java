/*
 * Wraps keys with DSTU 7624 in CFB mode, as two passes around a byte reversal, with a 256-bit MAC
 * of the plaintext as the check value. Block length and key length both equal the derived KEK
 * length. Output is a 32-byte random IV, then the data, then the 32-byte MAC, so it is 64 bytes
 * longer than the key.
 */
package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;

import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.jalnedex.author.cryptolib.Dstu7624;

/**
 * Key wrapping with DSTU7624 in CFB mode with a MAC check value.
 */
public class SymmetricWrappingDstu7624wrap11 extends SymmetricWrappingAlg {
	private String kdfOid;
	private byte [] param;
    byte [] sync0 = new byte[] { 0x69, 0x73, 0x27, 0x1d, 0x6e, 0x61, 0x1d, 0x06, 0x61, 0x67, 0x15, 0x04, 0x6c, 0x65, 0x50, 0x4c, 
    		                         0x20, 0x20, 0x00, 0x4f, 0x6d, 0x68, 0x01, 0x1f, 0x65, 0x61, 0x0c, 0x0c, 0x73, 0x73, 0x47, 0x14 };
	private CryptoAlgorithmFactory algs;
	byte [] kekOctets;
	
	SymmetricWrappingDstu7624wrap11(String kdfOid, byte[] param, int keyLen, byte [] zAgree, byte [] info, MessageDigestAlg ag, CryptoAlgorithmFactory algs) {
		this.kdfOid = kdfOid;
		this.param = param.clone();
		this.algs = algs;
		kekOctets = SymmetricWrappingDes3.deriveRfc5753(keyLen, zAgree, param, info, ag);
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
		byte [] unwrapped = null;
		// Inputs of 64 bytes or fewer cannot hold the IV, the MAC and any data, so they yield
		// null.
		if (data!=null && data.length>64) {
			Dstu7624 eng = new Dstu7624(kekOctets.length*8, kekOctets.length*8, kekOctets);
			int l = data.length-64;
			byte [] d = data.clone();
			eng.SetIV(sync0, 0);
			eng.DecryptCFB(d, 0, d.length);
			// After the outer pass with the fixed sync0 and the reversal, the first 32 bytes are
			// the IV of the inner pass.
			ArrayUtil.reverse(d);
			eng.SetIV(d, 0);
			eng.DecryptCFB(d, 32, l+32);
			eng.SetIV(null, 0);
			eng.UpdateMAC(d, 32, l);
			// The MAC is recomputed over the decrypted data and compared with the stored 256-bit
			// value; a mismatch gives null.
			if (!eng.CheckMAC(d, l+32, 256)) return null;
			unwrapped = new byte[l];
			System.arraycopy(d, 32, unwrapped, 0, l);
			Arrays.fill(d, (byte)0);
		}
		return unwrapped;
	}

	@Override
	public byte[] wrap(byte[] data) {
		Dstu7624 eng = new Dstu7624(kekOctets.length*8, kekOctets.length*8, kekOctets);
		int l = data.length;
		byte[] d = new byte[l+64];
		System.arraycopy(data, 0, d, 32, l);
		eng.UpdateMAC(data, 0, l);
		eng.GetMAC(d, l+32, 256);
		byte[] iv = new byte[32];
		algs.generateRandom(iv);
		System.arraycopy(iv, 0, d, 0, 32);
		eng.SetIV(iv, 0);
		eng.EncryptCFB(d, 32, l+32);
		ArrayUtil.reverse(d);
		eng.SetIV(sync0, 0);
		eng.EncryptCFB(d, 0, d.length);
		return d;
	}
	
}
