package ua.jalnedex.author.cryptolib;

import java.math.BigInteger;
import java.util.Random;

/*
 * Класс, описывающий методы, необходимые для реализации
 * алгоритмов проверки/выработки ЭЦП и согласования ключа.
 */

public class Ecc4145
{
	private static final BigInteger ZERO = new BigInteger(new byte[] { 0 });
	private static final BigInteger ONE = new BigInteger(new byte[] { 1 });

	private static final byte[] namedCurveTpl =
			{0x2A, (byte) 0x86, 0x24, 0x02, 1, 1, 1, 1, 3};

	private static final int[] namedDgPb =
			{163, 167, 173, 179, 191, 233, 257, 307, 367, 431};
	private static final int[] namedDgOnb =
			{173, 179, 191, 233, 431};

	private BaseField Gf;

	// кривая
	private int     EcA;
	private int[]   EcB;
	private BigInteger EcN;

	public int      BaseSize;
	public int      SignSize;
	public boolean  BpPresent;
	EcPoint         EcP;
	private Random  Prng;

	public Ecc4145()
	{
		Gf = new BaseField(0, 0, 0, 0);
		EcB = BaseField.getElementZERO();
		EcN = ZERO;
	}

	public Ecc4145(Random prng)
	{
		this();
		Prng = prng;
	}

	// удвоение точки в аффинных координатах
	private void AfDbl(EcPoint p)
	{
		// Computes λ = x + y/x, x3 = λ² + λ + a and y3 = y + λ(x + x3) + x3. Requires p.x to be
		// nonzero, because it is inverted.
		int[] a = BaseField.getElement(p.x);
		Gf.Inverse(a);
		Gf.Mul(a, p.y);
		Gf.Sum(a, p.x);
		int[] b = BaseField.getElement(a);
		Gf.Square(b);
		Gf.Sum(b, a);
		Gf.SumShort(b, EcA);
		Gf.Sum(p.x, b);
		Gf.Mul(p.x, a);
		Gf.Sum(p.x, b);
		Gf.Sum(p.y, p.x);
		Gf.copyElement(b, p.x);
	}

	/**
	 * Takes the low bitLength(n)-1 bits of ga. For n of 163 bits, blen is 22, 21 bytes are copied,
	 * and the mask on bb[1] is 0xff >>> 6, which keeps 2 bits (162 in all). bb[0] stays zero as
	 * the sign byte, so the result is nonnegative and below n.
	 */
	private BigInteger CvBase2Int(int[] ga)
	{
		// длина порядка точки в байтах (со знаковым байтом)
		int blen = (EcN.bitLength()-1+15) >> 3;
		byte[] bb = new byte [blen];
		int i;
		for (i = 0; i < blen-1; i++)
			bb[blen-1-i] = (byte)(ga[i>>2] >> ((i&3)*8));
		bb[1] &= 0xff >>> (((blen-1)*8)-(EcN.bitLength()-1));
		return new BigInteger(bb);
	}

	private int[] CvHash2Base(byte[] h)
	{
		int[] a = Gf.getElement(h);
		// A zero hash is mapped to one so that the product with x cannot be forced to zero.
		if (BaseField.IsZero(a))
			return Gf.getElementONE();
		return a;
	}

	private byte[] CvInts2Sign(BigInteger s, BigInteger r)
	{
		byte[] bb = new byte[SignSize];
		byte[] rbb = s.toByteArray();
		byte[] sbb = r.toByteArray();
		int halfls = SignSize>>1;
		int i;
		for (i = 0; i < halfls; i++)
		{
			// Only the low halfls bytes are copied, so a leading sign byte from toByteArray is
			// dropped. Both values are below n, so they always fit.
			if (i < rbb.length)
				bb[i] = rbb[rbb.length-1-i];
			if (i < sbb.length)
				bb[i+halfls] = sbb[sbb.length-1-i];
		}
		return bb;
	}

	private BigInteger[] CvSign2Ints(byte[] bb)
	{
		BigInteger[] s = new BigInteger[2];
		int j = bb.length>>1;
		byte[] bb1 = new byte[j+1];
		int i;
		for (i = 0; i < j; i++)
			bb1[i+1] = bb[j-1-i];
		s[0] = new BigInteger(bb1);
		for (i = 0; i < j; i++)
			bb1[i+1] = bb[j+j-1-i];
		s[1] = new BigInteger(bb1);
		return s;
	}

	/**
	 * Yields a value in [0, 2^(bitLength(n)-1)), so it is below n but may be zero. For 163 bits,
	 * blen is 21 and the top byte keeps 2 bits. The extra leading zero byte in ee keeps the
	 * BigInteger nonnegative.
	 */
	private BigInteger IntGenRandom()
	{
		int blen = (EcN.bitLength()-1+7) >> 3;
		byte[] dd = new byte[blen];
		byte[] ee = new byte[blen+1];
		Prng.nextBytes(dd);
		dd[blen-1] &= 0xff >>> ((blen*8)-(EcN.bitLength()-1));
		int i;
		for (i = 0; i < blen; i++)
			ee[i+1] = dd[blen-1-i];
		return new BigInteger(ee);
	}

	private boolean IntIsPrime(BigInteger n)
	{
        /*
        Алгоритм Миллера–Рабина (Miller–Rabin).

        Обозначения:
        — n — проверяемое на простоту число
        — b — основание (случайное число-свидетель)

        Вход: целое положительное число n − 1, представленное в виде n − 1 = 2^s * t,
        где t нечётно, и основание b.
        Выход: составное имеет место, если основание b не удовлетворяет теоремам,
        усиливающим теорему Ферма, и поэтому n составное;
        вероятно простое, если основание b удовлетворяет теоремам,
        усиливающим теорему Ферма.

        1. Вычисляем y ≡ b^t (mod n).
        2. Если y ≠ 1 и y ≠ −1, тогда делаем следующее:
            2.1. j = 1.
            2.2. Пока j ≤ s − 1 и y ≠ n − 1, делаем следующее:
                2.2.1. Полагаем y ≡ y^2 (mod n).
                2.2.2. Если y = 1, тогда выходим из алгоритма с
                        результатом «составное».
                2.2.3. Полагаем j = j + 1.
            2.3. Если y ≠ n − 1, тогда выходим из алгоритма с
                    результатом «составное».
        3. Выходим из алгоритма с результатом «вероятно простое».
        */
        if (!n.testBit(0) || Prng == null) return false;

        // отнимаем 1
        BigInteger n1 = n.subtract(ONE);
        // вычисляем s
        BigInteger t = n1;
        int i, s = 0;
        while (!t.testBit(0)) { t = t.shiftRight(1); s++; }
        for (i = 0; i < 50; i++)
		{
            BigInteger b;
            // Witnesses are at least 2 and below 2^(bitLength(n)-1). An even n, or no Prng, gives
            // false.
            do b = IntGenRandom(); while (b.bitLength() < 2);
            BigInteger y = b.modPow(t, n);
            // если y = 1 или равно n -1 - то идем на другое число
            // иначе n - составное
            if ((!y.equals(ONE)) && (!y.equals(n1)))
			{
                int j;
                for (j = 1; j < s; j++)
				{
                    y = y.modPow(BigInteger.valueOf(2), n);
                    if (y.equals(ONE)) return false;
                    if (y.equals(n1)) break;
                }
                if (j >= s && !y.equals(n1)) return false;
            }
        }
        return true;
	}

	// подпрограмма проективного сложения вида P = P + Q
	private void Madd(
	        int[] u1,
	        int[] v1,
	        int[] u2,
	        int[] v2,
	        int[] xq)
	{
		// Adds (u1:v1) to (u2:v2) in x-only projective form, using xq, the x of their fixed
		// difference P. Only u1 and v1 are changed.
		Gf.Mul(u1, v2);
		Gf.Mul(v1, u2);
		int[] a = BaseField.getElement(v1);
		Gf.Mul(a, u1);
		Gf.Sum(v1, u1);
		Gf.Square(v1);
		Gf.copyElement(xq, u1);
		Gf.Mul(u1, v1);
		Gf.Sum(u1, a);
	}

	// умножение точки на два (удвоение точки)
	private void Mdbl(int[] u, int[] v)
	{
		// Gives X = X⁴ + b·Z⁴ and Z = X²·Z².
		Gf.Square(u);
		Gf.Square(v);
		int[] a = BaseField.getElement(u);
		Gf.Mul(a, v);
		Gf.Square(u);
		Gf.Square(v);
		Gf.Mul(v, EcB);
		Gf.Sum(u, v);
		Gf.copyElement(a, v);
	}

	// подпрограмма преобразования
	// проективных координат точки из Ма и Мb в аффинные x и y
	private EcPoint Mxy(
	        int[] ga,
	        int[] gb,
	        int[] ea,
	        int[] eb,
	        int[] xq,
	        int[] yq)
	{
		// Rebuilds affine x and y of the first ladder point from both projective points and P. v1,
		// v2 and xq are all inverted, so none may be zero; ScalarMul returns early when a z is
		// zero.
		int[] a = BaseField.getElement(gb);
		Gf.Mul(a, eb);
		Gf.Mul(gb, xq);
		Gf.Sum(gb, ga);
		Gf.Mul(eb, xq);
		Gf.Mul(ga, eb);
		Gf.Sum(eb, ea);
		Gf.Mul(eb, gb);
		int[] b = BaseField.getElement(xq);
		Gf.Square(b);
		Gf.Sum(b, yq);
		Gf.Mul(b, a);
		Gf.Sum(b, eb);
		Gf.Mul(a, xq);
		Gf.Inverse(a);
		Gf.Mul(b, a);
		Gf.Mul(ga, a);
		Gf.copyElement(xq, gb);
		Gf.Sum(gb, ga);
		Gf.Mul(gb, b);
		Gf.Sum(gb, yq);

		return new EcPoint(ga, gb);
	}

	// точка на кривой?
	private boolean PointOnCurve(EcPoint p)
	{
		// Tests y² + xy + x³ + a·x² + b = 0. SetCurve limits EcA to 0 or 1, so adding x² stands
		// for a·x².
		int[] a = BaseField.getElement(p.x);
		int[] b = BaseField.getElement(p.x);
		Gf.Sum(a, p.y);
		Gf.Mul(a, p.y);
		Gf.Square(b);
		if (EcA != 0)
			Gf.Sum(a, b);
		Gf.Mul(b, p.x);
		Gf.Sum(a, b);
		Gf.Sum(a, EcB);
		return BaseField.IsZero(a);
	}

	// тест MOV
	private boolean VerifyMOV()
	{
		byte[] b = { 0, (byte)(Gf.fm >> 8), (byte)Gf.fm };
		// f = 2^m mod n. Rejects the curve if (2^m)^k ≡ 1 (mod n) for any k from 1 to 32. The
		// three-byte array with a leading zero keeps the exponent positive.
		BigInteger f = BigInteger.valueOf(2).modPow((new BigInteger(b)), EcN);
		BigInteger a = ONE;
		int i;
		for (i = 0; i < 32; i++)
		{
			a = (a.multiply(f)).mod(EcN);
			if (a.equals(ONE)) return false;
		}
		return true;
	}

	// умножение точки на cofactor = h
	// h вычисляется по order
	private EcPoint mulByCofactor(EcPoint p)
	{
		byte[] order = EcN.toByteArray();
		reverse(order);

		byte[] extBuf = new byte[64];
		System.arraycopy(order, 0, extBuf, 0, order.length);

		// кофактор оценивается по двум старшим байтам порядка
		int r = ((extBuf[BaseSize - 1] & 0xff) * 0x100) +
				(extBuf[BaseSize - 2] & 0xff);
		// The cofactor is estimated from the top 16 bits of n, stored least significant byte
		// first. For fm = 163, the numerator is 2^11 = 2048; with r = 0x0300, k = 2 and the loop
		// doubles once. The loop applies floor(log2 k) doublings, so only power-of-two cofactors
		// are reproduced.
		int k = (1 << ((Gf.fm & 7) + 8)) / r;

		EcPoint result = p.newCopy();
		while (k > 1)
		{
			AfSum(result, result);
			k >>= 1;
		}
		return result;
	}

	private static void reverse(byte[] bb)
	{
		byte temp;
		for (int i = 0; i < bb.length/2; i++)
		{
			temp = bb[i];
			bb[i] = bb[bb.length-(i)-1];
			bb[bb.length-(i)-1] = temp;
		}
	}


	// сложение а+b. Если b=а, то происходит удвоение
	public void AfSum(EcPoint a, EcPoint b)
	{
		if (a.isInfinity())
		{
			a.update(b.x, b.y);
			return;
		}
		if (b.isInfinity())
			return;
		// Equal x with a different y means b = -a. The sum is the point at infinity, which is
		// stored as x = y = 0.
		if (BaseField.IsEqual(a.x, b.x))
		{
			if (BaseField.IsEqual(a.y, b.y))
				AfDbl(a);
			else
			{
				Gf.Clear(a.x);
				Gf.Clear(a.y);
			}
			return;
		}
		// λ = (y1 + y2)/(x1 + x2) and x3 = λ² + λ + x1 + x2 + a. y3 is formed as y1 + λ(x1 + x3) +
		// x3 before x3 is stored.
		int[] ex = BaseField.getElement(a.x);
		Gf.Sum(ex, b.x);
		Gf.Inverse(ex);
		int[] ew = BaseField.getElement(a.y);
		Gf.Sum(ew, b.y);
		Gf.Mul(ew, ex);
		Gf.copyElement(ew, ex);
		Gf.Square(ex);
		Gf.Sum(ex, ew);
		Gf.Sum(ex, a.x);
		Gf.Sum(ex, b.x);
		Gf.SumShort(ex, EcA);
		Gf.Sum(a.x, ex);
		Gf.Mul(a.x, ew);
		Gf.Sum(a.x, ex);
		Gf.Sum(a.y, a.x);
		Gf.copyElement(ex, a.x);
	}

	// вычисление открытого ключа
	public EcPoint CalcPublicKey(BigInteger d)
	{
		if (!BpPresent)
			return null;
		// просто умножение базовой точки на d
		EcPoint c = ScalarMul(d, EcP);
		// Negating the result in characteristic two (y becomes x + y) makes the public key Q =
		// -d·P. Check depends on this: b·P + g·Q = (e + d·g)·P - d·g·P = e·P.
		Gf.Sum(c.y, c.x);
		return c;
	}

	// проверка ЭЦП
	public boolean Check(EcPoint key, byte[] digest, byte[] sign)
	{
		// Each half of the signature must be an equal number of bytes, and both values must lie in
		// 1..n-1.
		if (!BpPresent || (sign.length & 1) != 0)
			return false;

		BigInteger[] ss = CvSign2Ints(sign);
		int[] aa = CvHash2Base(digest);

		if ((ss[0].signum() == 0) || (ss[1].signum() == 0) ||
				(ss[0].compareTo(EcN) >= 0) || (ss[1].compareTo(EcN) >= 0))
			return false;
		// ss[1] is the second half (b) and ss[0] the first half (g), so c recovers e·P from Sign.
		EcPoint c = ScalarMul(ss[1], EcP);
		AfSum(c, ScalarMul(ss[0], key));
		Gf.Mul(aa, c.x);
		if (ss[0].compareTo(CvBase2Int(aa)) != 0)
			return false;
		return true;
	}

	public byte[] DeriveSharedSecret(BigInteger d, EcPoint to, int chf)
	{
		if (SignSize == 0 || chf > 1)
			return null;

		// With chf = 1, the point is first multiplied by the cofactor and only curve membership is
		// checked. Any value up to 0 requires a full order check.
		if (chf == 1)
		{
			to = mulByCofactor(to);
			if (!VerifyPublicKeyPartial(to))
				return null;
		}
		else
		{
			if (!VerifyPublicKey(to))
				return null;
		}

		EcPoint key = ScalarMul(d, to);
		byte[] shared = toByteArray(key.x);
		// Only the x coordinate is returned; the point itself is cleared.
		key.Cleanup();
		return shared;
	}

	// восстановление точки по заданной координате х
	public EcPoint ExpandPoint(int[] g)
	{
		EcPoint d = new EcPoint();
		if (EcN.signum() == 0)
			return d;
		if (BaseField.IsZero(g))
		{
			Gf.copyElement(EcB, d.y);
			Gf.SquareRoot(d.y);
			return d;
		}
		Gf.copyElement(g, d.x);
		// The low bit of a compressed x carries Tr(y/x). The real low bit of x is then restored so
		// that Tr(x) equals EcA.
		int a = d.x[0] & 1;
		d.x[0] &= ~1;
		if (Gf.Trace(d.x) != EcA)
			d.x[0] |= 1;
		int[] b = BaseField.getElement(d.x);
		int[] c = Gf.getElementONE();
		Gf.Inverse(b);
		Gf.Square(b);
		Gf.Mul(b, EcB);
		Gf.Sum(b, d.x);
		Gf.SumShort(b, EcA);
		// Finds u with u² + u = x + a + b/x². The root with trace a is picked, and y = u·x.
		Gf.RootOfQuadraticEq(c, b, d.y);
		if (Gf.Trace(d.y) != a)
			Gf.SumShort(d.y, 1);
		Gf.Mul(d.y, d.x);
		return d;
	}

	// выработка случайной базовой точки для заданной кривой
	public EcPoint GenerateBasePoint()
	{
		int[] x = BaseField.getElementZERO();
		int[] y = BaseField.getElementZERO();
		if (EcN.signum() == 0)
			return null;
		int i;
		// ограничение числа попыток генерации случайной компоненты x
		// и решения y^2+x*y=x^3+a*x^2+b
		for (i = 1; i <= 665; i++)
		{
			// генерация случайной компоненты х
			if (!Gf.GenRandom(Prng, x))
				return null;
			// вычисляем x^3+a*x^2+b
			int[] a = BaseField.getElement(x);
			Gf.Square(a);
			int[] b = BaseField.getElement(a); // b = x^3
			Gf.Mul(b, x);
			if (EcA != 0)
				Gf.Sum(b, a); // b = x^3+a*x^2
			Gf.Sum(b, EcB);   // b = x^3+a*x^2+b
			// пытаемся решить уравнение относительно y
			if (Gf.RootOfQuadraticEq(x, b, y) != 0)
			{
				EcPoint d = new EcPoint(x, y);
				if (!VerifyPublicKey(d))
					continue;
				return d;
			}
		}
		return null;
	}

	// выработка секретного ключа (лежит в диапазоне 0<d<EcN)
	public BigInteger GeneratePrivateKey()
	{
		// The key is nonzero and below 2^(bitLength(n)-1).
		if (!BpPresent || Prng == null)
			return null;

		BigInteger d;
		do d = IntGenRandom(); while (d.signum() == 0);
		return d;
	}

	// возвращает БПФ
	public int[] GetBaseField()
	{
		return Gf.GetMKJL();
	}

	// возврат базовой точки
	public EcPoint GetBasePoint()
	{
		return !BpPresent ? null : new EcPoint(EcP.x, EcP.y);
	}

	// получение параметров текущей кривой
	public Object[] GetCurve()
	{
		// EcB is cloned, so callers cannot alter the curve.
		return new Object[] { new Integer(EcA), EcB.clone(), EcN };
	}

	// умножение точки на скаляр
	public EcPoint ScalarMul(BigInteger d, EcPoint xp)
	{
		// a = [P]*d в аффинных координатах
		int[] c1a = Gf.getElementONE();
		int[] c1b = BaseField.getElementZERO();
		int[] c2a = BaseField.getElement(xp.x);
		int[] c2b = Gf.getElementONE();
		int offset = Gf.fm - 1;
		// Always runs fm steps whatever the value of d, so bits of d at or above fm are ignored.
		// SetCurve keeps n within fm bits, so n·Q is computed in full.
		while (offset >= 0)
		{
			if (d.testBit(offset))
			{
				// [P]+[Q] OPERATION
				Madd(c1a, c1b, c2a, c2b, xp.x);
				// [P]*2 OPERATION
				Mdbl(c2a, c2b);
			}
			else
			{
				// [P]+[Q] OPERATION
				Madd(c2a, c2b, c1a, c1b, xp.x);
				// [P]*2 OPERATION
				Mdbl(c1a, c1b);
			}
			offset--;
		}
		// c1 starts as (1:0), the point at infinity, and c2 starts as P; c2 - c1 = P holds at
		// every step. If c2 ends at infinity, then c1 = -P, which is (x, x + y).
		if (BaseField.IsZero(c1b))
			return new EcPoint();
		if (BaseField.IsZero(c2b))
		{
			EcPoint a = xp.newCopy();
			Gf.Sum(a.y, a.x);
			return a;
		}
		return Mxy(c1a, c1b, c2a, c2b, xp.x, xp.y);
	}

	// установка БПФ
	public boolean SetBaseField(int m, int l1, int l2, int l3)
	{
		// проверка
		if (((l2 == 0) && (l3 != 0)) || ((l2 != 0) && (l3 == 0)))
			return false;
		if ((l1 == 0) && (l2 != 0))
			return false;
		if (!BaseField.DegreeInTab(m, l1 == 0))
			return false;
		// установка БПФ
		if (l1 < 0 || l1 >= m || l2 < 0 || l2 >= m || l3 < 0 || l3 >= m)
			return false;
		Gf = new BaseField(m, l1, l2, l3);
		EcN = ZERO;
		BpPresent = false;
		SignSize = 0;
		BaseSize = (Gf.fm + 7) >> 3;
		return true;
	}

	// установка базовой точки
	public boolean SetBasePoint(EcPoint p)
	{
		if (EcN.signum() == 0)
			return false;
		// проверка
		if (!Gf.OnField(p.x) || !Gf.OnField(p.y))
			return false;
		// A zero x would break the inversions in ladder recovery and in compression.
		if (BaseField.IsZero(p.x))
			return false;
		// установка базовой точки
		EcP = p.newCopy();
		BpPresent = true;
		return true;
	}

	// установка параметров кривой
	// вызывается до установки базовой точки
	public boolean SetCurve(int a, int[] b, BigInteger n)
	{
		// поле не установлено
		if (Gf.fm == 0)
			return false;
		// проверка а=0, 1
		if (a != 0 && a != 1)
			return false;
		// проверка b и n
		if (!Gf.OnField(b))
			return false;
		if (BaseField.IsZero(b) || !n.testBit(0) ||
				n.signum() != 1 || n.bitLength() > Gf.fm)
			return false;
		// установка параметров кривой
		EcA = a;
		EcB = BaseField.getElement(b);
		EcN = n;
		BpPresent = false;
		// For a 163-bit n, SignSize = 21·2 = 42. Any earlier base point is dropped and must be set
		// again.
		SignSize = ((n.bitLength() + 7) >> 3) << 1;
		return true;
	}

	// установка стандартной базовой точки
	public boolean SetStdBasePoint()
	{
		if (EcN.signum() == 0)
			return false;
		if ((EcP = StdCurves.GetStandardBasePoint(Gf.fm, Gf.isOnb())) == null)
			return false;
		BpPresent = true;
		return true;
	}

	// установка стандартной кривой
	public boolean SetStdCurve(int fm, boolean onb)
	{
		if (!SetStdField(fm, onb))
			return false;
		Object[] a = StdCurves.GetStandardCurve(fm, onb);
		return a != null && SetCurve(((Integer)a[0]).intValue(),
									(int[])a[1], (BigInteger)a[2]);
	}

	// установка стандартного БПФ
	public boolean SetStdField(int m, boolean onb)
	{
		if (!BaseField.DegreeInTab(m, onb))
			return false;
		Gf = new BaseField(m, onb);
		EcN = ZERO;
		BpPresent = false;
		SignSize = 0;
		BaseSize = (Gf.fm + 7) >> 3;
		return true;
	}

	public boolean SetStdParamsByEncodedOid(byte[] der, int offset)
	{
		if (der.length < offset+12 || der[offset] != 6)
			return false;

		int i;

		for (i = 0; i < 9; i++)
		{
			if (namedCurveTpl[i] != der[offset+2+i])
				return false;
		}
		// An extra 6 at this position shifts every later field by one byte.
		if (der[offset+11] == 6)
			offset++;
		if (der.length < offset+15)
			return false;
		if ((der[offset+12] & 0xff) > 2 || der[offset+13] != 2)
			return false;
		boolean onb = der[offset+12] == 2;
		offset += 14;
		if (onb)
		{
			if ((der[offset] & 0xff) > 4)
				return false;
			// Indices are checked as unsigned bytes, so they stay within the 5-entry and 10-entry
			// tables. A value of 2 selects the normal basis; 0 and 1 select the polynomial basis.
			i = namedDgOnb[der[offset]];
		}
		else
		{
			if ((der[offset] & 0xff) > 9)
				return false;
			i = namedDgPb[der[offset]];
		}
		if (!SetStdCurve(i, onb))
			return false;
		if (!SetStdBasePoint())
			return false;

		return true;
	}

	// проекция точки на ось x
	public int[] ShrinkPoint(EcPoint p)
	{
		int[] a = BaseField.getElementZERO();
		if (Gf.fm != 0)
		{
			if (!BaseField.IsZero(p.x))
			{
				Gf.copyElement(p.x, a);
				Gf.Inverse(a);
				Gf.Mul(a, p.y);
				int b = Gf.Trace(a);
				Gf.copyElement(p.x, a);
				// Compression is the inverse of ExpandPoint: x with its low bit replaced by
				// Tr(y/x). A zero x compresses to all zeros.
				a[0] = b | a[0] & ~1;
			}
		}
		return a;
	}

	// выработка ЭЦП
	public byte[] Sign(BigInteger d, byte[] digest)
	{
		if (!BpPresent || Prng == null)
			return null;
		// ее выработка
		BigInteger b, e, g;
		int[] aa;
		EcPoint c;
		// A new e is drawn whenever x, g or b is zero. g is below n because CvBase2Int keeps
		// bitLength(n)-1 bits.
		while (true)
		{
			e = IntGenRandom();
			c = ScalarMul(e, EcP);
			if (BaseField.IsZero(c.x))
				continue;
			aa = CvHash2Base(digest);
			Gf.Mul(aa, c.x);
			g = CvBase2Int(aa);
			if (g.signum() == 0)
				continue;
			// b = e+d*g (mod n)
			b = g.multiply(d).add(e).mod(EcN);
			if (b.signum() == 0)
				continue;
			break;
		}
		// The first half holds g and the second half holds b, each written least significant byte
		// first. For a 163-bit order, SignSize is 42 and each half is 21 bytes.
		return CvInts2Sign(g, b);
	}

	//-------------------------- VerifyParams -----------------------------

	public boolean VerifyParams(int flags)
	{
		// Flag 1 checks the field, flag 2 checks the order n and flag 4 checks the base point.
		if ((flags & 1) != 0)
		{
			if (Gf.fm == 0)
				return false;
			if (!Gf.isOnb() && !Gf.PolyInTab() && !Gf.PolyIsPrimitive())
				return false;
		}
		if ((flags & 2) != 0)
		{
			if (EcN.signum() == 0)
				return false;
			if (!IntIsPrime(EcN))
				return false;
			if (Gf.fm >= 316)
			{
				if (EcN.bitLength() <= (Gf.fm >> 1) + 3)
				{
					BigInteger cofactorRight = (new BigInteger("5A827999FCEF32422CBEC4D9BAA55F4F8EB7B05D449DD426768BD642C199CC8B", 16))
											.shiftRight((509-Gf.fm)>>1)
											.add(ONE)
											.multiply((new BigInteger("4")));
					if (EcN.compareTo(cofactorRight) < 0)
						return false;
				}
			}
			else if (EcN.bitLength() <= 160)
				return false;
			if (!VerifyMOV())
				return false;
		}
		if ((flags & 4) != 0)
		{
			if (!BpPresent)
				return false;
			if (!VerifyPublicKey(EcP))
				return false;
		}
		return true;
	}

	public boolean VerifyPublicKey(EcPoint p)
	{
		// первичные проверки, без "многократного" умножения
		if (!VerifyPublicKeyPartial(p))
			return false;
		// q умножить на N, вернуть результат умножения
		EcPoint d = ScalarMul(EcN, p);
		return d.isInfinity();
	}

	public boolean VerifyPublicKeyPartial(EcPoint a)
	{
		if (EcN.signum() == 0)
			return false;
		// первичные проверки
		if (!Gf.OnField(a.x) || !Gf.OnField(a.y))
			return false;
		if (a.isInfinity())
			return false;
		// точка находится на кривой?
		if (!PointOnCurve(a))
			return false;

		return true;
	}
	// ===== публичные перегрузки проприетарных посредников по элементам полей

	public int[] fromByteArrayEl(byte[] a)
	{
		return BaseField.getElement(a, a.length);
	}

	public int[] fromByteArrayLsbEl(byte[] a)
	{
		return BaseField.getElementLSB(a);
	}

	public int[] getElement(String s)
	{
		return BaseField.getElement(s);
	}

	public int[] getElement(byte[] a)
	{
		return Gf.getElement(a);
	}

	public byte[] toByteArray(BigInteger v)
	{
		return v.toByteArray();
	}

	public byte[] toByteArray(int[] a)
	{
		return Gf.toByteArray(a);
	}

	public String toString(BigInteger v)
	{
		return v.toString(16);
	}

	public String toString(int[] a)
	{
		return Gf.toString(a);
	}
}
