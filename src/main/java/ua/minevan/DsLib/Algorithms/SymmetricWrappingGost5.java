/*
 * Wraps keys with GOST 28147 under the default S-box of MessageDigestGost34311 and a 256-bit KEK
 * derived through deriveRfc5753. wrap draws a random 8-byte IV for each call.
 */
package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;

import ua.jalnedex.author.cryptolib.Gost28147;

/**
 * GOST 28147 key wrapping.
 * Wrap with random IV.
 */
public class SymmetricWrappingGost5 extends SymmetricWrappingAlg {
	private String kdfOid;
	private byte [] param;
	private CryptoAlgorithmFactory algs;
	byte [] kekOctets;
	
	SymmetricWrappingGost5(String kdfOid, byte[] param, byte [] zAgree, byte [] info, MessageDigestAlg ag, CryptoAlgorithmFactory algs) {
		this.kdfOid = kdfOid;
		this.param = param.clone();
		this.algs = algs;
		//remove leading zeroes
		int d = 0;
		// Unless the OID ends in .0, leading zero bytes of the shared secret are dropped, though
		// at least one byte is kept. For example, {0,0,5,7} becomes {5,7} and {0,0} becomes {0}.
		if (!kdfOid.endsWith(".0")) while(zAgree[d]==0 && d<zAgree.length-1) d++;
		byte [] v = new byte[zAgree.length-d];
		System.arraycopy(zAgree, d, v, 0, zAgree.length-d);
		kekOctets = SymmetricWrappingDes3.deriveRfc5753(256, v, param, info, ag);
		Arrays.fill(v, (byte)0);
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
		return new Gost28147(MessageDigestGost34311.gostDefaultSBox, kekOctets, true).UnwrapKey(data, 0, data.length);
	}

	@Override
	public byte[] wrap(byte[] data) {
		byte[] iv = new byte[8];
		algs.generateRandom(iv);
		Gost28147 cipher = new Gost28147(MessageDigestGost34311.gostDefaultSBox, kekOctets, true);
		byte [] d = cipher.WrapKey(iv, data, 0, data.length);
		cipher.Cleanup();
		return d;
	}
	
}
