/*
 * Derives symmetric keys by elliptic-curve Diffie-Hellman, with an Ecc4145 instance doing the
 * curve work and a Gost34311 instance doing the hashing. Constructors set up the curve from
 * explicit parameters, a standard curve ID or another Ecc4145, and throw IllegalArgumentException
 * when a setup step is rejected. DeriveKeyEx hashes the shared secret followed by fixed encoded
 * info that can carry 64 bytes of user keying material. DeriveKeySend and DeriveKeyReceive form a
 * one-pass exchange that yields two keys from the x coordinate of the shared point.
 */
package ua.jalnedex.author.cryptolib;

import java.math.BigInteger;
import java.util.Random;

//ЕЦКДГО-ZP ДСТУ 4145-2002
public class EcDHKD {
	/**
	 * kdfMode values for DeriveKeyEx, built as sums of the bits defined below. Bit 1 is passed to
	 * Ecc.DeriveSharedSecret, bit 2 strips leading zero bytes of the secret, and bit 4 refuses a
	 * secret that had any, so 7 sets all three.
	 */
	public static final int KDF_N739_INTERNATIONAL_STD = 0;
	public static final int KDF_N739_INTERNATIONAL_COFACTOR = 1;
	public static final int KDF_N739_UA_STD = 2;
	public static final int KDF_N739_UA_COFACTOR = 3;
	public static final int KDF_N739_FCOMPATIBLE_STD = 6;
	public static final int KDF_N739_FCOMPATIBLE_COFACTOR = 7;
	
	private Gost34311 Hasher;
	private Ecc4145 Ecc;
	
	public EcDHKD(int m, int k1, int k2, int k3, int a, int[] b, BigInteger n, EcPoint p, byte[] hashSBox, byte[] hashIv, Random rnd) {
		this(m, k1, k2, k3, a, b, n, p, hashSBox, hashIv, false, rnd);
	}

	public EcDHKD(int m, int k1, int k2, int k3, int a, int[] b, BigInteger n, EcPoint p, byte[] hashSBox, byte[] hashIv, boolean bof, Random rnd) {
		if (rnd == null)
			rnd = new Prng4145A();
		Hasher = new Gost34311(hashSBox, hashIv, bof);
		Ecc = new Ecc4145(rnd);

		if (!Ecc.SetBaseField(m, k1, k2, k3)) {
			throw new IllegalArgumentException("Invalid Base Field");
		}
		if (!Ecc.SetCurve(a, b, n)) {
			throw new IllegalArgumentException("Invalid Curve");
		}
		if (!Ecc.SetBasePoint(p)) {
			throw new IllegalArgumentException("Invalid Base Point");
		}
	}

	public EcDHKD(int curveID, boolean onb, EcPoint p) {
		this(curveID, onb, p, null, null, null);
	}

	public EcDHKD(int curveID, boolean onb, EcPoint p, byte[] hashSBox, byte[] hashIv, Random rnd) {
		this(curveID, onb, p, hashSBox, hashIv, false, rnd);
	}

	public EcDHKD(int curveID, boolean onb, EcPoint p, byte[] hashSBox, byte[] hashIv, boolean bof, Random rnd) {
		if (rnd == null)
			rnd = new Prng4145A();
		Hasher = new Gost34311(hashSBox, hashIv, bof);
		Ecc = new Ecc4145(rnd);

		if (!Ecc.SetStdCurve(curveID, onb)) {
			throw new IllegalArgumentException("Invalid Base Field");
		}
		if (p == null) {
			if (!Ecc.SetStdBasePoint()) {
				throw new IllegalArgumentException("No Standard Base Point");
			}
		} else {
			if (!Ecc.SetBasePoint(p)) {
				throw new IllegalArgumentException("Invalid Base Point");
			}
		}
	}

	public EcDHKD(Ecc4145 Ecc, byte[] hashSBox) {
		this(Ecc, hashSBox, false);
	}
	
	/**
	 * Builds a new Ecc4145 with its own Prng4145A from the argument's field, curve and base point.
	 * In this body plain Ecc is the argument and this.Ecc is the field, and the hasher gets a null
	 * IV.
	 */
	public EcDHKD(Ecc4145 Ecc, byte[] hashSBox, boolean bof) {
		Hasher = new Gost34311(hashSBox, null, bof);
		this.Ecc = new Ecc4145(new Prng4145A());

		int[] field = Ecc.GetBaseField();
		if (!this.Ecc.SetBaseField(field[0], field[1], field[2], field[3])) {
			throw new IllegalArgumentException("Invalid Base Field");
		}
		Object[] curve = Ecc.GetCurve();
		if (!this.Ecc.SetCurve((Integer)curve[0], (int[])curve[1], (BigInteger)curve[2])) {
			throw new IllegalArgumentException("Invalid Curve");
		}
		if (!this.Ecc.SetBasePoint(Ecc.GetBasePoint())) {
			throw new IllegalArgumentException("Invalid Base Point");
		}
	}

	// Hashes the x coordinate, padded to a 32-byte multiple, with the index in the last byte
	private byte[] MakeKey(int[] x, int index) {
		// Rounds BaseSize+1 up to a multiple of 32 so the index byte fits: 20 gives 32, 31 gives
		// 32 and 32 gives 64.
		int len = (Ecc.BaseSize + 1 + 31) & ~31;
		byte[] b = BaseField.toByteArrayLSB(x, len);
		b[len-1] = (byte)index;
		Hasher.Hash(b, len);
		return Hasher.HashEnd();
	}

	public static int[] getElement(String str) {
		return BaseField.getElement(str);
	}

	public static int[] getElementLSB(byte[] a) {
		return BaseField.getElementLSB(a);
	}

	public static int[] getElementMSB(byte[] a) {
		return BaseField.getElement(a, a.length);
	}

	private static void reverse(byte[] BE) {
		byte v;
		for (int i = 0; i < BE.length/2; i++) {
			v = BE[i];
			BE[i] = BE[BE.length-i-1];
			BE[BE.length-i-1] = v;
		}
	}

	private static final int kdfmUA = 2;
	private static final int kdfmCOFACTOR = 1;
	private static final int kdfmFCOMP = 4;

	public byte[] DeriveKey(EcPoint Qj, BigInteger z, boolean cofactor, byte[] ukm) {
		// Setting cofactor selects mode 3 instead of 2.
		return DeriveKeyEx(Qj, z, cofactor ? kdfmUA | kdfmCOFACTOR : kdfmUA, ukm);
	}

	public byte[] DeriveKeyEx(EcPoint Qj, BigInteger z, int kdfMode, byte[] ukm) {
		byte[] Z = Ecc.DeriveSharedSecret(z, Qj, kdfMode&kdfmCOFACTOR);
		if (Z == null) {
			return null;
		}
		int leadZh = 0;
		// Skips zero bytes but always keeps the last one, so a secret starting 00 00 5A is hashed
		// from index 2.
		if ((kdfMode & kdfmUA) != 0) {
			while (Z[leadZh] == 0 && leadZh < Z.length-1) {
				leadZh++;
			}
		}
		// F-compatible modes return null before hashing when any zero byte was skipped.
		if ((kdfMode & kdfmFCOMP) != 0 && leadZh != 0) {
			return null;
		}

		Hasher.Hash(Z, leadZh, Z.length-leadZh);

		// A null ukm adds the short template. Otherwise the hash takes the long template's first
		// 27 bytes, then the first 64 ukm bytes in place of the template's 64 bytes at offset 27,
		// then the template's tail. A non-null ukm shorter than 64 bytes yields null.
		if (ukm == null) {
			Hasher.Hash(CntAndSharedInfoEfTemplate, CntAndSharedInfoEfTemplate.length);
		} else if (ukm.length >= 64) {
			Hasher.Hash(CntAndSharedInfoSfTemplate, 0, 27);
			Hasher.Hash(ukm, 64);
			Hasher.Hash(CntAndSharedInfoSfTemplate, 27+64, CntAndSharedInfoSfTemplate.length-(27+64));
		} else {
			Hasher.Clear();
			return null;
		}
		// Z has already been hashed, so it is wiped before HashEnd.
		for (int i = 0; i < Z.length; ++i) {
			Z[i] = 0;
		}
		return Hasher.HashEnd();
	}

	/**
	 * Returns null if Qb fails VerifyPublicKey. Otherwise it returns {k0, k1} from z·Qb and then
	 * zeroes the point's 16-word coordinates.
	 */
	public Object[] DeriveKeyReceive(EcPoint Qb, BigInteger z) {
		EcPoint Q;
		byte[] k0, k1;

		if (!Ecc.VerifyPublicKey(Qb)) {
			return null;
		}
		Q = Ecc.ScalarMul(z, Qb);

		k0 = MakeKey(Q.x, 0);
		k1 = MakeKey(Q.x, 1);

		for (int i = 0; i < 16; ++i) {
			Q.x[i] = 0;
		}
		for (int i = 0; i < 16; ++i) {
			Q.y[i] = 0;
		}

		return new Object[] {k0, k1};
	}

	/**
	 * Returns {k0, k1, Ra} with a fresh private z and Ra = z·base point. The holder of Qa = d·base
	 * point gets the same keys from DeriveKeyReceive(Ra, d), since d·Ra and z·Qa are the same
	 * point.
	 */
	public Object[] DeriveKeySend(EcPoint Qa) {
		BigInteger z;
		EcPoint Ra, Q;
		byte[] k0, k1;

		z = Ecc.GeneratePrivateKey();
		Ra = Ecc.ScalarMul(z, Ecc.EcP);
		Q = Ecc.ScalarMul(z, Qa);

		k0 = MakeKey(Q.x, 0);
		k1 = MakeKey(Q.x, 1);

		return new Object[] {k0, k1, Ra};
	}

	public EcPoint ExpandPoint(int[] x) {
		return Ecc.ExpandPoint(x);
	}

	public Ecc4145 GetInternalEcc() {
		return Ecc;
	}

	public int[] ShrinkPoint(EcPoint P) {
		return Ecc.ShrinkPoint(P);
	}

	public boolean VerifyParams(int tries) {
		return Ecc.VerifyParams(tries);
	}

	public int[] fromByteArrayEl(byte[] b) {
		return BaseField.getElement(b, b.length);
	}

	public byte[] toByteArray(int[] x) {
		return Ecc.toByteArray(x);
	}

	/**
	 * Holds the same bytes as toByteArray, in reverse order.
	 */
	public byte[] toByteArrayLsb(int[] x) {
		byte[] a = Ecc.toByteArray(x);
		reverse(a);
		return a;
	}

	private static final byte[] CntAndSharedInfoEfTemplate = {
		0x0,0x0,0x0,0x1,
		0x30,0x19,0x30,0xf,
		0x6,0xb,0x2a,(byte)0x86,0x24,0x2,0x1,0x1,
		  0x1,0x1,0x1,0x1,0x5,0x5,0x0,
		(byte)0xa2,0x6,
		  0x4,0x4,0x0,0x0,0x1,0x0
	};
	
	private static final byte[] CntAndSharedInfoSfTemplate = {
		0x0,0x0,0x0,0x1,
		  0x30,0x5d,
		  0x30,0xf,
		  0x6,0xb,0x2a,(byte)0x86,0x24,0x2,0x1,0x1,
		    0x1,0x1,0x1,0x1,0x5,0x5,0x0,
		(byte)0xa0,0x42,
		0x04,0x40,
		  0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		  0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		  0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		  0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,
		(byte)0xa2,
		  0x6,
		    0x4,0x4,0x0,0x0,0x1,0x0
	};
}
