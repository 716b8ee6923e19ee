/*
 * Implements arithmetic in GF(2^m) for m up to 509, either over a reduction polynomial or over an
 * optimal normal basis, chosen when l1 is 0. Init builds a field once and leaves fm at 0 when it
 * rejects the degree or basis; most methods then do nothing or return false. Elements are plain
 * int arrays. Mul and Square assume the inputs have no bits at or above m, and the element makers
 * keep that rule through Truncate. Inverse, Trace, SquareRoot and RootOfQuadraticEq are built only
 * from Mul, Square and Sum, so they work unchanged in either basis.
 */
package ua.jalnedex.author.cryptolib;

import java.math.BigInteger;
import java.util.Random;

/*
 * Base field GF(2^m) of DSTU 4145, in polynomial basis (trinomial or pentanomial
 * t^m + t^l1 (+ t^l2 + t^l3) + 1, exponents largest first) or in optimal normal basis
 * of type II (l1 == 0).
 *
 * Elements are int[16], little-endian 32-bit words; bit i is the coefficient of t^i in
 * polynomial basis and of b^(2^i) in normal basis (squaring moves bit i to bit i+1).
 * The operations work in place: the result goes into the first argument.
 */

public class BaseField
{
	// polynomials of the named curves: {m, l1, l2, l3}
	private static final int[][] PolyTab =
			{{163, 7, 6, 3}, {167, 6, 0, 0}, {173, 10, 2, 1}, {179, 4, 2, 1}, {191, 9, 0, 0},
			 {233, 9, 4, 1}, {257, 12, 0, 0}, {307, 8, 4, 2}, {367, 21, 0, 0}, {431, 5, 3, 1}};

	// byte -> its bits spread to the even positions of 16 bits
	private static final int[] SqTab = new int[256];

	/**
	 * Example: byte 0x05 (bits 0 and 2) becomes 0x11 (bits 0 and 4), which is how squaring spreads
	 * a polynomial's bits over GF(2).
	 */
	static
	{
		int i, j;
		for (i = 0; i < 256; i++)
			for (j = 0; j < 8; j++)
				if ((i & (1 << j)) != 0)
					SqTab[i] |= 1 << (2*j);
	}

	/**
	 * The degree m, or 0 when Init rejected the parameters.
	 */
	public int fm;
	private int l1, l2, l3;
	private boolean onb;
	// normal basis: p = 2m+1, pos[k] = 2^k mod p
	private int p;
	private int[] pos;

	public BaseField(int m, int l1, int l2, int l3)
	{
		Init(m, l1, l2, l3);
	}

	// field from the table; a polynomial-basis degree the table lacks gives no field (fm 0)
	public BaseField(int m, boolean onb)
	{
		int[] t = PolyOf(m);
		if (onb)
			Init(m, 0, 0, 0);
		else if (t != null)
			Init(m, t[1], t[2], t[3]);
	}

	private void Init(int m, int l1, int l2, int l3)
	{
		// The upper bound keeps every element inside its 16 words of 512 bits.
		if (m <= 1 || m > 509)
			return;
		if (l1 == 0)
		{
			if (!OnbExists(m))
				return;
			onb = true;
			p = 2*m+1;
			pos = new int[m];
			int i, v = 1;
			// Example m = 5: p = 11 and pos = {1, 2, 4, 8, 5}.
			for (i = 0; i < m; i++)
			{
				pos[i] = v;
				v = (v*2) % p;
			}
		}
		this.l1 = l1;
		this.l2 = l2;
		this.l3 = l3;
		fm = m;
	}

	private static int[] PolyOf(int m)
	{
		for (int[] t : PolyTab)
			if (t[0] == m)
				return t;
		return null;
	}

	private static boolean IsPrime(int n)
	{
		if (n < 2)
			return false;
		for (int i = 2; i*i <= n; i++)
			if (n % i == 0)
				return false;
		return true;
	}

	// A type II ONB of degree m exists when p = 2m+1 is prime and the values
	// +-2^k mod p, k < m, cover 1..p-1.
	private static boolean OnbExists(int m)
	{
		int p = 2*m+1;
		if (!IsPrime(p))
			return false;
		boolean[] seen = new boolean[m+1];
		int i, v = 1;
		for (i = 0; i < m; i++)
		{
			// A value above m stands for its negative p - v, so a repeat means ±2^k misses some
			// residue. Example m = 5: 2^k mod 11 gives 1, 2, 4, 8, 5, which fold to 1, 2, 4, 3, 5
			// and cover 1..5. For m = 4, 9 is not prime, so it fails at once.
			int j = v <= m ? v : p-v;
			if (seen[j])
				return false;
			seen[j] = true;
			v = (v*2) % p;
		}
		return true;
	}

	// Degrees: prime m from 163 to 509 (in normal basis: with a type II ONB). A polynomial
	// basis is built from the polynomial given; the table holds the named curves' ones only.
	public static boolean DegreeInTab(int m, boolean onb)
	{
		// Only the range, primality and ONB existence are tested; the polynomial table is not
		// consulted.
		if (m < 163 || m > 509 || !IsPrime(m))
			return false;
		return !onb || OnbExists(m);
	}

	public boolean isOnb()
	{
		return onb;
	}

	public boolean PolyInTab()
	{
		if (onb || fm == 0)
			return false;
		int[] t = PolyOf(fm);
		// Gives true only when all three exponents match the table row for this degree.
		return t != null && t[1] == l1 && t[2] == l2 && t[3] == l3;
	}

	// Irreducibility: for a prime m and a polynomial with an odd number of terms,
	// f is irreducible exactly when t^(2^m) = t (mod f).
	public boolean PolyIsPrimitive()
	{
		if (onb || fm == 0 || !IsPrime(fm))
			return false;
		// a is t (bit 1), and b becomes t^(2^m) after m squarings.
		int[] a = getElementZERO();
		a[0] = 2;
		int[] b = getElement(a);
		for (int i = 0; i < fm; i++)
			Square(b);
		return IsEqual(a, b);
	}

	public int[] GetMKJL()
	{
		return new int[] {fm, l1, l2, l3};
	}

	//------------------------- elements -------------------------

	public static int[] getElementZERO()
	{
		return new int[16];
	}

	public static int[] getElement(int[] a)
	{
		int[] b = new int[16];
		System.arraycopy(a, 0, b, 0, 16);
		return b;
	}

	// bytes most significant first
	public static int[] getElement(byte[] a, int len)
	{
		int[] b = new int[16];
		// Takes the first len bytes of a, most significant first; when len exceeds 64, only the
		// last 64 (least significant) bytes are kept.
		for (int i = 0; i < len && i < 64; i++)
			b[i>>2] |= (a[len-1-i] & 0xff) << ((i&3)*8);
		return b;
	}

	public static int[] getElementLSB(byte[] a)
	{
		int[] b = new int[16];
		for (int i = 0; i < a.length && i < 64; i++)
			b[i>>2] |= (a[i] & 0xff) << ((i&3)*8);
		return b;
	}

	public static int[] getElement(String s)
	{
		// BigInteger may put a leading zero sign byte in front; it lands above the value and adds
		// nothing.
		byte[] b = new BigInteger(s, 16).toByteArray();
		return getElement(b, b.length);
	}

	public static boolean IsZero(int[] a)
	{
		for (int i = 0; i < 16; i++)
			if (a[i] != 0)
				return false;
		return true;
	}

	public static boolean IsEqual(int[] a, int[] b)
	{
		for (int i = 0; i < 16; i++)
			if (a[i] != b[i])
				return false;
		return true;
	}

	// len bytes, least significant first; zeros past the 64 bytes of an element
	public static byte[] toByteArrayLSB(int[] a, int len)
	{
		byte[] b = new byte[len];
		for (int i = 0; i < len && i < 64; i++)
			b[i] = (byte)(a[i>>2] >> ((i&3)*8));
		return b;
	}

	public byte[] toByteArray(int[] a)
	{
		// For m = 257 this gives 33 bytes, most significant first, so toString gives 66 hex
		// digits.
		int len = (fm+7) >> 3;
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[len-1-i] = (byte)(a[i>>2] >> ((i&3)*8));
		return b;
	}

	public String toString(int[] a)
	{
		StringBuilder s = new StringBuilder();
		for (byte b : toByteArray(a))
			s.append(String.format("%02x", b & 0xff));
		return s.toString();
	}

	public int[] getElementONE()
	{
		int[] a = getElementZERO();
		// In normal basis, 1 is the sum of all m basis elements, so every bit below m is set.
		if (!onb)
			a[0] = 1;
		else
			for (int i = 0; i < fm; i++)
				a[i>>5] |= 1 << (i&31);
		return a;
	}

	// hash value (least significant byte first) to a field element: its low m bits
	public int[] getElement(byte[] h)
	{
		int[] a = getElementLSB(h);
		Truncate(a);
		return a;
	}

	private void Truncate(int[] a)
	{
		// Clears bits m..511, which keeps the rule that no element has bits at or above m.
		for (int i = fm; i < 512; i++)
			a[i>>5] &= ~(1 << (i&31));
	}

	public boolean OnField(int[] a)
	{
		// Accepts only an array whose bits at or above m are already clear.
		if (fm == 0 || a == null || a.length < 16)
			return false;
		int[] b = getElement(a);
		Truncate(b);
		return IsEqual(a, b);
	}

	public boolean GenRandom(Random rnd, int[] a)
	{
		if (rnd == null || fm == 0)
			return false;
		for (int i = 0; i < 16; i++)
			a[i] = rnd.nextInt();
		Truncate(a);
		return true;
	}

	public void copyElement(int[] src, int[] dst)
	{
		System.arraycopy(src, 0, dst, 0, 16);
	}

	public void Clear(int[] a)
	{
		for (int i = 0; i < 16; i++)
			a[i] = 0;
	}

	//------------------------- arithmetic -------------------------

	public void Sum(int[] a, int[] b)
	{
		for (int i = 0; i < 16; i++)
			a[i] ^= b[i];
	}

	// adds a small value: in normal basis only 0 and 1 (all bits set) are meant
	public void SumShort(int[] a, int v)
	{
		// In polynomial basis v is xored into the low word. In normal basis only the low bit of v
		// is read, adding either 1 (all ones) or nothing.
		if (!onb)
			a[0] ^= v;
		else if ((v & 1) != 0)
			Sum(a, getElementONE());
	}

	private static boolean Bit(int[] a, int i)
	{
		return (a[i>>5] & (1 << (i&31))) != 0;
	}

	// xor a (words 0..n-1) shifted left by s bits into r
	private static void XorShifted(int[] r, int[] a, int n, int s)
	{
		int w = s >> 5, b = s & 31;
		for (int j = 0; j < n; j++)
		{
			r[j+w] ^= a[j] << b;
			// A bit shift of 0 must skip the carry word: Java takes shift counts mod 32, so >>> 32
			// would xor all of a[j] in a second time.
			if (b != 0)
				r[j+w+1] ^= a[j] >>> (32-b);
		}
	}

	// r (up to 2m-1 bits) mod t^m + t^l1 + t^l2 + t^l3 + 1, into a
	private void Reduce(int[] r, int[] a)
	{
		// Works from the top bit down. Each set bit i is cleared, and t^m = t^l1 + t^l2 + t^l3 + 1
		// turns it into bits at i-m and above, all below i, which later steps reduce.
		// Precondition: r has no bits above 2m-2.
		for (int i = 2*fm-2; i >= fm; i--)
		{
			if ((r[i>>5] & (1 << (i&31))) == 0)
				continue;
			r[i>>5] ^= 1 << (i&31);
			int j = i-fm;
			r[j>>5] ^= 1 << (j&31);
			j += l1;
			r[j>>5] ^= 1 << (j&31);
			if (l2 != 0)
			{
				j = i-fm+l2;
				r[j>>5] ^= 1 << (j&31);
				j = i-fm+l3;
				r[j>>5] ^= 1 << (j&31);
			}
		}
		System.arraycopy(r, 0, a, 0, 16);
	}

	// normal basis: bit k moves to bit k+s (mod m)
	private void Rotate(int[] a, int s)
	{
		int[] r = getElementZERO();
		for (int i = 0; i < fm; i++)
			if (Bit(a, i))
			{
				// Squaring in normal basis is this rotation by 1, because b^(2^m) = b.
				int j = (i+s) % fm;
				r[j>>5] |= 1 << (j&31);
			}
		copyElement(r, a);
	}

	// normal basis element as a polynomial in g (g^p = 1, b = g + 1/g) of p bits
	private int[] ToCyclic(int[] a)
	{
		int[] c = new int[(p+31) >> 5];
		for (int i = 0; i < fm; i++)
			if (Bit(a, i))
			{
				// Each basis element b^(2^i) equals g^(2^i) + g^(-2^i), so both exponents are set.
				c[pos[i]>>5] |= 1 << (pos[i]&31);
				c[(p-pos[i])>>5] |= 1 << ((p-pos[i])&31);
			}
		return c;
	}

	public void Mul(int[] a, int[] b)
	{
		if (fm == 0)
			return;
		int i;
		if (!onb)
		{
			// Shift-and-add: a is shifted by i for each set bit i of b, which gives up to 2m-1
			// bits before Reduce.
			int n = (fm+31) >> 5;
			int[] r = new int[34];
			for (i = 0; i < fm; i++)
				if (Bit(b, i))
					XorShifted(r, a, n, i);
			Reduce(r, a);
			return;
		}
		// Multiply the two as polynomials in g; the coefficient of g^j (and of g^(p-j))
		// then gives the coordinate of g^j + g^-j, and the constant term counts as the sum
		// of all basis elements (1 + g + ... + g^(p-1) = 0).
		int[] x = ToCyclic(a);
		int[] y = ToCyclic(b);
		int[] r = new int[2*x.length+1];
		for (i = 0; i < p; i++)
			if (Bit(y, i))
				XorShifted(r, x, x.length, i);
		// Because g^p = 1, bit j+p folds onto bit j; the constant term comes from bits 0 and p.
		boolean c0 = Bit(r, 0) ^ Bit(r, p);
		int[] c = getElementZERO();
		for (i = 0; i < fm; i++)
			if (Bit(r, pos[i]) ^ Bit(r, pos[i]+p) ^ c0)
				c[i>>5] |= 1 << (i&31);
		copyElement(c, a);
	}

	public void Square(int[] a)
	{
		if (fm == 0)
			return;
		if (onb)
		{
			Rotate(a, 1);
			return;
		}
		int[] r = new int[34];
		for (int i = 0; i < 16; i++)
		{
			// Word i of a holds bits 32i..32i+31, which spread to 64 bits in words 2i and 2i+1.
			r[2*i] = SqTab[a[i] & 0xff] | (SqTab[(a[i] >>> 8) & 0xff] << 16);
			r[2*i+1] = SqTab[(a[i] >>> 16) & 0xff] | (SqTab[a[i] >>> 24] << 16);
		}
		Reduce(r, a);
	}

	public void SquareRoot(int[] a)
	{
		if (onb)
			Rotate(a, fm-1);
		else
			for (int i = 1; i < fm; i++)
				Square(a);
	}

	// a^(2^m - 2) by Itoh-Tsujii; zero stays zero
	public void Inverse(int[] a)
	{
		if (fm == 0)
			return;
		// Example m = 163, e = 162 (binary 10100010): k runs 1, 2, 5, 10, 20, 40, 81, 162. So b
		// ends as a^(2^162 - 1), and one more squaring gives a^(2^163 - 2).
		int e = fm-1;
		// b = a^(2^k - 1)
		int[] b = getElement(a);
		int k = 1, i, j;
		// The loop starts one bit below the top bit of e, because that top bit is covered by the
		// start b = a with k = 1.
		for (i = 30 - Integer.numberOfLeadingZeros(e); i >= 0; i--)
		{
			int[] t = getElement(b);
			for (j = 0; j < k; j++)
				Square(t);
			Mul(b, t);
			k <<= 1;
			if ((e & (1 << i)) != 0)
			{
				Square(b);
				Mul(b, a);
				k++;
			}
		}
		Square(b);
		copyElement(b, a);
	}

	public int Trace(int[] a)
	{
		int i, t = 0;
		if (onb)
		{
			// each basis element has trace 1
			for (i = 0; i < 16; i++)
				t ^= Integer.bitCount(a[i]);
			return t & 1;
		}
		// s becomes a + a^2 + ... + a^(2^(m-1)), which is 0 or 1, so only its lowest bit is read.
		int[] b = getElement(a);
		int[] s = getElement(a);
		for (i = 1; i < fm; i++)
		{
			Square(b);
			Sum(s, b);
		}
		return s[0] & 1;
	}

	// solves z^2 + u*z = w into z, returns the number of roots (m odd)
	public int RootOfQuadraticEq(int[] u, int[] w, int[] z)
	{
		if (IsZero(u))
		{
			// With u = 0 the equation is z^2 = w, whose single root is sqrt(w).
			copyElement(w, z);
			SquareRoot(z);
			return 1;
		}
		// z = u*c with c^2 + c = w/u^2, solvable when its trace is 0
		int[] c = getElement(u);
		// c starts as a copy of u, so c = w / u^2 leaves u and w unchanged.
		Inverse(c);
		Square(c);
		Mul(c, w);
		if (Trace(c) != 0)
			return 0;
		// half-trace: c + c^4 + c^16 + ... + c^(2^(m-1))
		int[] h = getElement(c);
		// For odd m the half-trace takes (m-1)/2 double squarings; for m = 5 it sums c, c^4 and
		// c^16. The result h solves h^2 + h = c, so z = u*h, and the second root is z + u.
		for (int i = 0; i < (fm-1)/2; i++)
		{
			Square(c);
			Square(c);
			Sum(h, c);
		}
		Mul(h, u);
		copyElement(h, z);
		return 2;
	}
}
