/*
 * Wraps keys with the KW mode of the DSTU 7624 cipher, using a KEK derived once from the shared
 * secret by deriveRfc5753. Each call builds a fresh cipher from that KEK.
 */
package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;

import ua.jalnedex.author.cryptolib.Dstu7624;

/**
 * Key wrapping with the DSTU7624 KW mode.
 */
public class SymmetricWrappingDstu7624KW extends SymmetricWrappingAlg {
	private String kdfOid;
	private byte [] param;
	private int blkLen;
	byte [] kekOctets;
	
	SymmetricWrappingDstu7624KW(String kdfOid, byte[] param, int sizes, byte [] zAgree, byte [] info, MessageDigestAlg ag, CryptoAlgorithmFactory algs) {
		this.kdfOid = kdfOid;
		this.param = param.clone();
		// sizes packs the block length, in 128-bit units, into the low four bits and the KEK
		// length in bits above them. For example, 0x0102 gives 256-bit blocks and a 256-bit key.
		this.blkLen = (sizes&0x000F)*128;
		kekOctets = SymmetricWrappingDes3.deriveRfc5753(sizes&0xFFF0, zAgree, param, info, ag);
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
		Dstu7624 eng = new Dstu7624(blkLen, kekOctets.length*8, kekOctets);
		data = data.clone();
		int l = eng.DecryptKW(data, 0, data.length, 2);
		if (l==0) return null;
		byte [] wrap = new byte[l];
		System.arraycopy(data, 0, wrap, 0, l);
		Arrays.fill(data, (byte)0);
		return wrap;
	}

	@Override
	public byte[] wrap(byte[] data) {
		Dstu7624 eng = new Dstu7624(blkLen, kekOctets.length*8, kekOctets);
		return eng.EncryptKW(data, 0, data.length, 2);
	}
}
