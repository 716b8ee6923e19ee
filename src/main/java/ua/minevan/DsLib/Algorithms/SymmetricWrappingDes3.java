/*
 * Wraps keys with Triple-DES in CBC mode, as two passes around a byte reversal, with the first
 * eight bytes of a SHA-1 digest as the check value. deriveRfc5753, which the AES, DSTU 7624 and
 * GOST wrappers also call, hashes the shared secret with a counter and a DER OtherInfo built by
 * makeDerTL.
 */
package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ua.minevan.DsLib.Utils.ArrayUtil;

/**
 * Triple-DES key wrapping with a SHA-1 check value.
 */
public class SymmetricWrappingDes3 extends SymmetricWrappingAlg {
    byte [] sync0 = new byte[] { 0x4a, (byte)0xdd, (byte)0xa2, 0x2c, 0x79, (byte)0xe8, 0x21, 0x05 };
	private String kdfOid;
	private byte [] param;
	private MessageDigestAlg ckvAlg;
	private CryptoAlgorithmFactory algs;
	byte [] kekOctets;
	private Cipher des;
	
	SymmetricWrappingDes3(String kdfOid, byte[] param, byte [] zAgree, byte [] info, MessageDigestAlg ag, CryptoAlgorithmFactory algs) {
		this.kdfOid = kdfOid;
		this.param = param.clone();
		ckvAlg = algs.getDigestAlg("1.3.14.3.2.26", null, null);
		this.algs = algs;
		kekOctets = deriveRfc5753(192, zAgree, param, info, ag);
		try {
			des = Cipher.getInstance("DESede/CBC/NOPADDING");
		} catch (Exception e) {
			des = null;
		}
	}
	
	static byte [] deriveRfc5753(int keyLen, byte [] zAgree, byte [] param, byte [] info, MessageDigestAlg ag) {
		//RFC5753 key derivation
		byte [] wrapDef = new byte[] { (byte)0xA2, 0x06, 0x04, 0x04, 0x00, 0x00, 0x00, 0x00 };
		// The key length in bits is stored big-endian in the last two bytes; for example, 192
		// gives 00 C0.
		wrapDef[6] = (byte)(keyLen>>8);
		wrapDef[7] = (byte)keyLen;
		//build ASN.1 notation of OtherInfo - sequence
		int l = 8+param.length;
		byte [] a = null;
		byte [] b = null;
		if (info!=null) {//following fields are added only if info is present
			b = makeDerTL(4,info.length);
			a = makeDerTL(0xA0, info.length+b.length);
			l += info.length + a.length + b.length;
		}
		byte [] seqInfo = makeDerTL(0x30,l);
		byte [] counter =  new byte [] { 0, 0, 0, 1 };
		byte [] zz = new byte [keyLen/8];
		int filled = 0;
		do {
			// Each round hashes Z, the counter (which starts at 1) and the OtherInfo. For keyLen
			// 256 with a 20-byte digest, two rounds supply 20 and then 12 bytes.
			ag.update(zAgree);
			ag.update(counter);
			ag.update(seqInfo);
			ag.update(param);
			if (info!=null) { //following fields are added only if info is present
				ag.update(a);
				ag.update(b);
				ag.update(info);
			}
			ag.update(wrapDef);
			byte [] digest = ag.getDigest();
			int q = zz.length-filled;
			if (q>digest.length) q = digest.length;
			System.arraycopy(digest, 0, zz, filled, q);
			filled += q;
			counter[3]++;
		} while(filled<zz.length);
		return zz;
	}
	

	/**
	 * Builds a DER tag-and-length header; lengths up to 0x7F take one byte. For example, 0x90
	 * gives {tag,0x81,0x90} and 0x1234 gives {tag,0x82,0x12,0x34}.
	 */
	private static byte [] makeDerTL(int tag, int length) {
		int l = 0;
		if (length>0x7f) l++;
		if (length>0xff) l++;
		byte [] d = new byte[2+l];
		d[0+l] = (byte)(length>>8);
		d[1] = (byte)(0x80+l);
		d[1+l] = (byte)length;
		d[0] = (byte)tag;
		return d;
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
		if (des==null) return null;
		if (data==null || data.length<=16) return null;
		data = data.clone();
		try {
			// Undoes the outer pass over the whole buffer with the fixed IV. After the reversal,
			// the first eight bytes are the IV of the inner pass.
			des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kekOctets, "DESede"), new IvParameterSpec(sync0));
			des.update(data, 0, data.length, data, 0);
			//reverse
			ArrayUtil.reverse(data);
			byte [] iv = new byte [8];
			System.arraycopy(data, 0, iv, 0, 8); //new IV
			des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kekOctets, "DESede"), new IvParameterSpec(iv));
			des.update(data, 8, data.length-8, data, 8);
		} catch (Exception e) {
			return null;
		}
		byte[] x = new byte[data.length-16];
		System.arraycopy(data, 8, x, 0, x.length);
		ckvAlg.update(x);
		byte [] c = ckvAlg.getDigest();
		byte z = 0;
		// Compares the first eight digest bytes with the trailing block by OR-ing the differences,
		// so a mismatch anywhere yields null.
		for(int i=0; i<8; i++) z |= c[i]^data[data.length-8+i];
		if (z!=0) return null;
		Arrays.fill(data, (byte)0);
		return x;
	}

	@Override
	public byte[] wrap(byte[] data) {
		if (des==null) return null;
		byte[] iv = new byte[8];
		algs.generateRandom(iv);
		// Rounds up to a multiple of eight, so 21 becomes 24. The padding bytes in d stay zero,
		// matching the zeros that copyOf adds.
		int newLen = (data.length+7)&0xFFFFFFF8;
		// The check value covers the padded data, as unwrap hashes it.
		ckvAlg.update(Arrays.copyOf(data, newLen));
		byte [] c = ckvAlg.getDigest();
		byte[] d = new byte[newLen + 16];
		System.arraycopy(iv, 0, d, 0, 8);
		System.arraycopy(data, 0, d, 8, data.length);
		System.arraycopy(c, 0, d, newLen+8, 8); //last block is complemented with CMS checksum
		try {
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kekOctets, "DESede"), new IvParameterSpec(iv));
			// The buffer holds the IV, the padded data and the check value. The inner pass leaves
			// the IV clear, so unwrap can read it once the outer pass is removed.
			des.update(d, 8, newLen+8, d, 8);
			//reverse
			ArrayUtil.reverse(d);
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kekOctets, "DESede"), new IvParameterSpec(sync0));
			des.update(d, 0, d.length, d, 0);
		} catch (Exception e) {
			return null;
		}
		return d;
	}
	
}
