/*
 * Checks Ecc4145, BaseField, EcDHKD and Gost34311 against their own algebra and against Bouncy
 * Castle's DSTU 4145 code. One test signs, verifies and agrees keys on the 257-bit standard curve.
 * Another signs and verifies in both directions with Bouncy Castle on every named curve,
 * converting between the library's little-endian byte arrays and BigIntegers. The last checks
 * normal-basis field identities and point arithmetic on a curve given by hand. BaseField changes
 * its elements in place, so the mul and random helpers return new arrays and leave their inputs as
 * they were.
 */
package ua.jalnedex.author.cryptolib;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ua.DSTU4145NamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSTU4145Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

public class Dstu4145Test {

	// 1.2.804.2.1.1.1.1.3.1.1.2.6, the 257-bit curve
	private static final byte[] CURVE_257 = {6, 13, 0x2A, (byte)0x86, 0x24, 2, 1, 1, 1, 1, 3, 1, 1, 2, 6};

	private static byte[] hash(String text) {
		Gost34311 h = new Gost34311();
		// text.length() counts chars, which equals the byte count only for ASCII text such as the
		// strings hashed here.
		h.Hash(text.getBytes(), text.length());
		return h.HashEnd();
	}

	// the project's generator: a constant output would hang or repeat the key
	@Test(timeout = 120000)
	public void signsVerifiesAndAgreesKeys() {
		Ecc4145 ecc = new Ecc4145(new Prng4145A());
		assertTrue(ecc.SetStdParamsByEncodedOid(CURVE_257, 0));
		BigInteger d = ecc.GeneratePrivateKey();
		// Two keys from the same generator must differ.
		assertNotEquals(d, ecc.GeneratePrivateKey());
		// the verifier gets the key compressed, as from a certificate
		EcPoint q = ecc.ExpandPoint(ecc.ShrinkPoint(ecc.CalcPublicKey(d)));
		byte[] h = hash("message");
		byte[] sig = ecc.Sign(d, h);
		// The signature is 64 bytes: r and s take 32 bytes each on this curve.
		assertEquals(64, sig.length);
		assertTrue(ecc.Check(q, h, sig));
		// A one-letter change in the message must fail verification.
		assertFalse(ecc.Check(q, hash("messagf"), sig));
		// Flipping the low bit of byte 3, which lies in r's half, must also fail verification.
		sig[3] ^= 1;
		assertFalse(ecc.Check(q, h, sig));

		// key agreement: one side on the standard curve, the other with the same curve given explicitly
		Object[] c = ecc.GetCurve();
		EcDHKD a = new EcDHKD(ecc, null);
		// b gets the curve values from GetCurve and the base point from GetBasePoint explicitly,
		// instead of a named curve.
		EcDHKD b = new EcDHKD(257, 12, 0, 0, (Integer)c[0], (int[])c[1], (BigInteger)c[2], ecc.GetBasePoint(), null, null, null);
		BigInteger d2 = b.GetInternalEcc().GeneratePrivateKey();
		EcPoint q2 = b.GetInternalEcc().CalcPublicKey(d2);
		byte[] k1 = a.DeriveKey(q2, d, true, null);
		assertNotNull(k1);
		// Each side combines its own private key with the other side's public key, so for each
		// flag value both sides must derive the same key.
		assertArrayEquals(k1, b.DeriveKey(ecc.CalcPublicKey(d), d2, true, null));
		assertArrayEquals(a.DeriveKey(q2, d, false, null), b.DeriveKey(ecc.CalcPublicKey(d), d2, false, null));
	}

	private static BigInteger fromLsb(byte[] b, int off, int len) {
		byte[] m = new byte[len];
		for (int i = 0; i < len; i++)
			m[i] = b[off+len-1-i];
		return new BigInteger(1, m);
	}

	private static void toLsb(BigInteger v, byte[] b, int off, int len) {
		for (int i = 0; i < len; i++)
			b[off+i] = v.shiftRight(8*i).byteValue();
	}

	// Signatures are (r, s), each little-endian in half of the array; the hash is little-endian too.
	@Test
	public void agreesWithBouncyCastleOnAllStandardCurves() throws Exception {
		SecureRandom rnd = new SecureRandom();
		for (ASN1ObjectIdentifier oid : DSTU4145NamedCurves.getOIDs()) {
			ECDomainParameters bc = DSTU4145NamedCurves.getByOID(oid);
			Ecc4145 ecc = new Ecc4145(rnd);
			// Each Bouncy Castle curve OID is passed in its DER form.
			assertTrue(oid.getId(), ecc.SetStdParamsByEncodedOid(oid.getEncoded(), 0));
			assertTrue(oid.getId(), ecc.VerifyParams(7));
			BigInteger d = ecc.GeneratePrivateKey();
			EcPoint q = ecc.CalcPublicKey(d);
			ECPoint bq = bc.getCurve().createPoint(new BigInteger(1, ecc.toByteArray(q.x)), new BigInteger(1, ecc.toByteArray(q.y)));
			// The library's public key, converted from its byte form, must equal the negation of d
			// times the base point as Bouncy Castle computes it.
			assertEquals(bc.getG().multiply(d).negate().normalize(), bq);

			byte[] h = new byte[32];
			rnd.nextBytes(h);
			// Each half of SignSize holds one little-endian number, with r first.
			int half = ecc.SignSize / 2;
			byte[] sig = ecc.Sign(d, h);
			DSTU4145Signer verifier = new DSTU4145Signer();
			verifier.init(false, new ECPublicKeyParameters(bq, bc));
			// Bouncy Castle verifies the library's signature.
			assertTrue(oid.getId(), verifier.verifySignature(h, fromLsb(sig, 0, half), fromLsb(sig, half, half)));

			DSTU4145Signer signer = new DSTU4145Signer();
			signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, bc), rnd));
			BigInteger[] rs = signer.generateSignature(h);
			byte[] sig2 = new byte[2*half];
			toLsb(rs[0], sig2, 0, half);
			toLsb(rs[1], sig2, half, half);
			// In the other direction, Bouncy Castle's signature, repacked into the library's
			// layout, must pass the library's Check.
			assertTrue(oid.getId(), ecc.Check(q, h, sig2));
		}
	}

	private static int[] random(BaseField f, Random rnd) {
		int[] a = BaseField.getElementZERO();
		f.GenRandom(rnd, a);
		return a;
	}

	private static int[] mul(BaseField f, int[] a, int[] b) {
		int[] c = BaseField.getElement(a);
		// The copy is multiplied in place, so a keeps its value.
		f.Mul(c, b);
		return c;
	}

	@Test
	public void normalBasisArithmetic() {
		BaseField f = new BaseField(173, true);
		assertTrue(f.isOnb());
		// The fixed seed makes every run use the same elements.
		Random rnd = new Random(1);
		int[] one = f.getElementONE();
		assertEquals(1, f.Trace(one));
		for (int n = 0; n < 5; n++) {
			int[] a = random(f, rnd), b = random(f, rnd), c = random(f, rnd);
			assertArrayEquals(a, mul(f, a, one));
			int[] inv = BaseField.getElement(a);
			f.Inverse(inv);
			assertArrayEquals(one, mul(f, inv, a));
			// Checks associativity here, then distributivity below.
			assertArrayEquals(mul(f, mul(f, a, b), c), mul(f, a, mul(f, b, c)));
			int[] bc = BaseField.getElement(b);
			f.Sum(bc, c);
			int[] abc = mul(f, a, b);
			f.Sum(abc, mul(f, a, c));
			assertArrayEquals(abc, mul(f, a, bc));

			int[] sq = BaseField.getElement(a);
			f.Square(sq);
			assertArrayEquals(mul(f, a, a), sq);
			assertEquals(f.Trace(a), f.Trace(sq));
			// SquareRoot must undo Square.
			f.SquareRoot(sq);
			assertArrayEquals(a, sq);

			// z^2 + b*z = w with w = c^2 + b*c has two roots; w = b^2 (trace of 1 is 1) none
			int[] w = mul(f, c, c);
			f.Sum(w, mul(f, b, c));
			int[] z = BaseField.getElementZERO();
			// RootOfQuadraticEq returns the number of roots and writes one root into z, which must
			// then satisfy z^2 + b*z = w.
			assertEquals(2, f.RootOfQuadraticEq(b, w, z));
			int[] chk = mul(f, z, z);
			f.Sum(chk, mul(f, b, z));
			assertArrayEquals(w, chk);
			assertEquals(0, f.RootOfQuadraticEq(b, mul(f, b, b), z));
		}

		// curve arithmetic and point compression in normal basis, on an explicitly given curve
		Ecc4145 ecc = new Ecc4145();
		assertTrue(ecc.SetBaseField(173, 0, 0, 0));
		assertTrue(ecc.SetCurve(1, random(f, rnd), BigInteger.ONE.shiftLeft(171).add(BigInteger.ONE)));
		EcPoint p = new EcPoint();
		int[] rhs;
		// Picks random x values until y^2 + x*y = rhs has a root y. rhs is built as x^2 + x^3 plus
		// element 1 of GetCurve, that is, the curve equation with the x^2 coefficient 1.
		do {
			p.x = random(f, rnd);
			rhs = mul(f, p.x, p.x);
			f.Sum(rhs, mul(f, rhs, p.x));
			f.Sum(rhs, (int[])ecc.GetCurve()[1]);
		} while (f.RootOfQuadraticEq(p.x, rhs, p.y) == 0);
		// The point found must pass the curve check.
		assertTrue(ecc.VerifyPublicKeyPartial(p));
		EcPoint p4 = p.newCopy();
		// AfSum adds in place, so two doublings turn p4 into 4P.
		ecc.AfSum(p4, p4);
		ecc.AfSum(p4, p4);
		// Compressing and then expanding 4P must give 4P back.
		assertEquals(p4, ecc.ExpandPoint(ecc.ShrinkPoint(p4)));
		EcPoint p5 = p4.newCopy();
		ecc.AfSum(p5, p);
		// 4P + P must equal 5P from scalar multiplication.
		assertEquals(p5, ecc.ScalarMul(BigInteger.valueOf(5), p));
	}
}
