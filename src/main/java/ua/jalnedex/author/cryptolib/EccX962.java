/*
 * Implements elliptic-curve arithmetic over a prime field for ECDSA signing and verification, key
 * generation, Diffie-Hellman shared secrets and point encoding, on curves y^2 = x^3 + ax + b.
 * Domain parameters are shared state. A caller sets them with SetStdParams,
 * SetStdParamsByEncodedOid or SetParamsByStr, or by calling SetBaseField, then SetCurve, then
 * SetBasePoint. Until then keyLength and BpPresent make the public operations return null or
 * false. Every point multiplication goes through ScalarMul, a Montgomery ladder in x-only
 * projective coordinates built on MAddDblP, and Mxy converts its result back to affine x and y
 * with one inversion. The Base* helpers do all field arithmetic modulo M, while signature scalars
 * are reduced modulo the order N.
 */
package ua.jalnedex.author.cryptolib;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * One instance holds one curve's parameters at a time, and any setter changes them for every later
 * call on that instance.
 */
public class EccX962 {

    /**
     * Curve identifiers accepted by SetStdParams; SetStdParamsByEncodedOid maps encoded object
     * identifiers to these same values. The numbers are sparse and only select a case.
     */
    public final static int PM_SEC_P160r2 = 6;
    public final static int PM_NIST_P192  = 8;
    public final static int PM_BP_P192r1  = 9;
    public final static int PM_NIST_P224  = 10;
    public final static int PM_BP_P224r1  = 11;
    public final static int PM_NIST_P256  = 12;
    public final static int PM_BP_P256r1  = 13;
    public final static int PM_BP_P320r1  = 14;
    public final static int PM_NIST_P384  = 15;
    public final static int PM_BP_P384r1  = 16;
    public final static int PM_BP_P512r1  = 17;
    public final static int PM_NIST_P521  = 18;
    public final static int PM_X962_P239v1= 32;
    
    /**
     * Random source for private keys and signing nonces; when it is null, GeneratePrivateKey and
     * Sign return null.
     */
    private Random Prng;
    /**
     * Bit count used for scalar loops and random scalars: the bit length of M, raised by one in
     * SetCurve when N is longer. Zero means no field is set, and most public methods test for it.
     */
    private int keyLength;

    /**
     * EcM is the field prime, EcA and EcB are the curve coefficients and EcN is the order of the
     * base point.
     */
    private BigInteger EcM;
    private BigInteger EcA;
    private BigInteger EcB;
    private BigInteger EcN;
    /**
     * Base point G, assigned only by SetBasePoint or SetParamsByStr.
     */
    private EcPointX962 EcP;

    /**
     * True once a base point matches the current curve; SetBaseField and SetCurve clear it, so a
     * new field or curve needs a new base point before CalcPublicKey, Check or Sign will run.
     */
    private boolean BpPresent;

    /**
     * Leaves Prng null, which GeneratePrivateKey and Sign treat as having no random source.
     */
    public EccX962() {
    }

    /**
     * A non-null Random that is not a SecureRandom is replaced by a new SecureRandom; a
     * SecureRandom or null is kept as given.
     */
    public EccX962(Random random) {
        this();
        if (random == null || random instanceof SecureRandom) {
            Prng = random;
        } else {
            Prng = new SecureRandom();
        }
    }

    // returns v1+v2 (INT)
    private BigInteger BaseAdd(BigInteger v1, BigInteger v2) {
        // Inputs are expected in [0, M); the sum is then below 2M and mod brings it back into
        // range.
        return v1.add(v2).mod(EcM);
    }

    // returns v1^v2 (INT)
    private BigInteger BaseExp(BigInteger v1, BigInteger v2) {
        // Used with the exponent (M+1)/4 to take square roots in fromByteArrayEP.
        return v1.modPow(v2, EcM);
    }

    // returns 1/v1 (INT)
    private BigInteger BaseInverse(BigInteger v1) {
        // Goes through ModInverse, which returns 0 for a zero input instead of throwing.
        return ModInverse(v1, EcM);
    }

    // returns v1*v2 (INT)
    private BigInteger BaseMul(BigInteger v1, BigInteger v2) {
        return v1.multiply(v2).mod(EcM);
    }

    // returns v^2 (INT)
    private BigInteger BaseSquare(BigInteger v) {
        return v.multiply(v).mod(EcM);
    }

    // returns v1-v2 (INT)
    private BigInteger BaseSub(BigInteger v1, BigInteger v2) {
        // With both inputs in [0, M) the difference lies in (-M, M), so one addition of M makes it
        // nonnegative; inputs outside that range would leave the result unreduced.
        BigInteger res = v1.subtract(v2);
        if (res.signum() < 0) res = res.add(EcM);
        return res;
    }
    
    // Montgomery ladder step in x-only projective coordinates.
    // In: S=[Sx:Sz] and T=[Tx:Tz], Px is the affine x of their difference
    // Out: (S+T, 2*T) 
    private BigInteger[] MAddDblP(BigInteger Sx, BigInteger Sz, BigInteger Tx, BigInteger Tz, BigInteger Px) {
        // Uses x-only differential addition and doubling formulas for y^2 = x^3 + ax + b. The sum
        // needs Px because it combines S and T through their known difference T - S. No inversion
        // is done, so all results stay projective.
        BigInteger t8, t9, t10, t11, t12, t13, t14, t15, t16, t17, t18, t20, t23, t24, t26;

        // differential addition
        t17 = BaseMul(Sz, Tx);
        t8  = BaseMul(Sx, Tz);
        // t18 = (Sx*Tx + a*Sz*Tz)(Sz*Tx + Sx*Tz); the sum's X is 2*t18 + 4b*(Sz*Tz)^2 - Px*(Sz*Tx
        // - Sx*Tz)^2 and its Z is (Sz*Tx - Sx*Tz)^2, held in t9.
        t18 = BaseMul(BaseAdd(BaseMul(Sx, Tx), BaseMul(EcA, BaseMul(Sz, Tz))), BaseAdd(t17, t8));
        t24 = BaseAdd(t18, t18);
        t12 = BaseSquare(Sz);
        t9  = BaseSquare(BaseSub(t17, t8));
        t14 = BaseSquare(Tz);
        // t26 ends as 4b*Tz^2; times t12 = Sz^2 it gives the 4b*Sz^2*Tz^2 term, and the doubling
        // below reuses it.
        t23 = BaseMul(t14, EcB);
        t10 = BaseAdd(t23, t23);
        t26 = BaseAdd(t10, t10);
        t8  = BaseAdd(t24, BaseMul(t12, t26));
        t8  = BaseSub(t8, BaseMul(Px, t9));
        // doubling of T
        t17 = BaseMul(Tz, Tx);
        t15 = BaseAdd(t17, t17);
        t16 = BaseSquare(Tx);
        t13 = BaseMul(t14, EcA);
        t11 = BaseAdd(t16, t13);
        t16 = BaseSub(t16, t13);
        t20 = BaseMul(t11, t15);
        t17 = BaseAdd(t20, t20);
        t11 = BaseSquare(t16);
        t10 = BaseMul(t15, t26);
        t10 = BaseSub(t11, t10);
        t11 = BaseAdd(t17, BaseMul(t14, t26));
        
        // Result order is {X(S+T), Z(S+T), X(2T), Z(2T)}; ScalarMul depends on this order when it
        // swaps the argument roles.
        return new BigInteger[] {t8, t9, t10, t11};
    }
    
    // Returns 1/v mod mod. 
    private BigInteger ModInverse(BigInteger v, BigInteger mod) {
        // Zero has no inverse; returning 0 lets callers go on without an exception.
        if (v.signum() == 0) return BigInteger.ZERO;
        
        BigInteger m = mod;
        BigInteger y = BigInteger.ZERO;
        BigInteger x = BigInteger.ONE;

        // Extended Euclid: m and v run the remainder sequence while y and x track the coefficient
        // of the original v, so when v reaches 0, y*v is congruent to the gcd. The result is an
        // inverse only when the gcd is 1. Example, 3 mod 7: after two rounds y is -2, and adding 7
        // gives 5, since 3*5 = 15 and 15 mod 7 is 1.
        while (v.signum() != 0) {
            BigInteger q = m.divide(v);
            BigInteger t = m.subtract(q.multiply(v));
            m = v;
            v = t;
            t = y;
            y = x;
            t = t.subtract(MulABv4(q, x));
            x = t; 
        }

        // The coefficient can come out negative; adding mod lifts it into the nonnegative range.
        if (y.signum() < 0) y = y.add(mod); 
        
        return y;    
    }
    
    /**
     * Returns A*B; negating B and then the product gives the same value as a plain multiply.
     */
    private BigInteger MulABv4(BigInteger A, BigInteger B) {
        if (B.signum() < 0) {
            return A.multiply(B.negate()).negate();
        } else {
            return A.multiply(B);
        }
    }
    
    // Recovers the affine result of the ladder.
    // Inputs: result [x1:z1], next ladder point [x2:z2], base point (Px, Py).
    // Output: {x, y} of the result
    private BigInteger[] Mxy(BigInteger x1, BigInteger z1, BigInteger x2, BigInteger z2, BigInteger Px, BigInteger Py) {
        // Recovers y from the ladder's final pair, whose difference is the base point, together
        // with the base point's y. Both outputs share the denominator 2*Py*z1^2*z2, so one
        // BaseInverse yields x = x1/z1 and y together; Py must be nonzero for that inverse to
        // exist.
        BigInteger t6, t7, t8, t10, t11, t14, y1;

        t6 = BaseMul(BaseAdd(BaseMul(Px, x1), BaseMul(EcA, z1)), z2);   
        t7 = BaseMul(Px, z1);
        t8 = BaseSub(BaseMul(t6, BaseAdd(t7, x1)), BaseMul(BaseSquare(BaseSub(x1, t7)), x2)); 
        t14 = BaseMul(z1, z2);
        t10 = BaseAdd(t14, t14);
        t11 = BaseMul(z1, t10);
        // x2 is reused to hold the numerator of y.
        x2 = BaseAdd(t8, BaseMul(t11, EcB));
        y1 = BaseMul(t11, Py);
        x1 = BaseMul(x1, BaseMul(Py, t10));
        // z1 is reused for the inverse of the shared denominator y1 = 2*Py*z1^2*z2.
        z1 = BaseInverse(y1);
        x1 = BaseMul(x1, z1);
        y1 = BaseMul(z1, x2);

        return new BigInteger[] {x1, y1};
    }
    
    /**
     * Returns false for null; otherwise tests y^2 against x^3 + a*x + b modulo M. EcA and EcB must
     * already be set.
     */
    private boolean PointOnCurve(EcPointX962 r) {
        if (r == null) return false;

        BigInteger x = r.x;
        BigInteger y = r.y;
        // y^2 = x^3+ax+b
        BigInteger rhs = BaseAdd(
                                BaseAdd(
                                        BaseMul(
                                                BaseSquare(x),
                                                x),
                                        BaseMul(EcA,
                                                x)),
                                EcB); 
        return BaseSub(BaseSquare(y), rhs).signum() == 0;
    }
    
    /**
     * Returns the byte after prefix when oid holds prefix at offset, else -1; at least
     * prefix.length + 1 bytes must follow offset. The byte is returned signed, so a value of 0x80
     * or more comes back negative and matches no curve id.
     */
    private int getOidLastId(byte[] oid, int offset, byte[] prefix) {
        if (oid.length - offset <= prefix.length) return -1;
        
        for (int i = 0; i < prefix.length; i++) {
            if (oid[offset+i] != prefix[i]) return -1;
        }
        
        return oid[offset+prefix.length];
    }
    
    /**
     * Reverses a copy of maxLen bytes and reads it as an unsigned big-endian number, so
     * data[offset] is the least significant byte: {0x01, 0x02} gives 0x0201 = 513.
     */
    private BigInteger intFromBytesLsb(byte[] data, int offset, int maxLen) {
        byte[] t1 = new byte[maxLen];

        System.arraycopy(data, offset, t1, 0, maxLen);
        for (int i = 0; i < maxLen/2; i++) {
            byte t = t1[i];
            t1[i] = t1[maxLen-i-1];
            t1[maxLen-i-1] = t;
        }
        
        return new BigInteger(1, t1);
    }

    /**
     * Reads maxLen bytes from offset as an unsigned big-endian number; the range must lie inside
     * data or arraycopy throws.
     */
    private BigInteger intFromBytesMsb(byte[] data, int offset, int maxLen) {
        byte[] t1 = new byte[maxLen];

        System.arraycopy(data, offset, t1, 0, maxLen);
        
        return new BigInteger(1, t1);
    }

    /**
     * Turns a hash into a scalar: a digest of at most keyLength bits is used whole, and a longer
     * one keeps only its leftmost keyLength bits. Example with keyLength 161 and a 32-byte digest:
     * dig_len = 21 and shift = 168 - 161 = 7, so the first 21 bytes are read and shifted right by
     * 7. The result is reduced mod N.
     */
    private BigInteger intFromDigest(byte[] digest) {
        if (digest.length * 8 <= keyLength) return new BigInteger(1, digest).mod(EcN);
        
        int dig_len = (keyLength + 7) / 8;
        int shift = (dig_len * 8) - keyLength;
        byte[] t1 = new byte[dig_len];

        System.arraycopy(digest, 0, t1, 0, dig_len);
        BigInteger res = new BigInteger(1, t1);
        if (shift != 0) res = res.shiftRight(shift);
        
        return res.mod(EcN);
    }
    
    // returns random BigInteger for deriving private and public keys
    private BigInteger intGenRandom() {
        // Draws a uniform value in 1..N-1 by rejection. hbMask keeps only the top-byte bits that
        // keyLength uses, so candidates never exceed keyLength bits: keyLength 256 gives hbStart 7
        // and mask 0xFF, while keyLength 521 gives hbStart 0 and mask 0x01.
        int hbStart = (keyLength - 1) & 7;
        int hbMask = (2 << hbStart) - 1;
        int t1Len = (keyLength + 7) / 8;
        int t1Last = t1Len - 1;
        // Only bytes t1MSB to t1Last, at most the top eight, are redrawn when a candidate is not
        // below N; the lower bytes are redrawn only when the value is zero. With 66 bytes, t1MSB
        // is 58, and with 8 bytes or fewer every byte is redrawn.
        int t1MSB = t1Last - 7;
        if (t1MSB < 0) t1MSB = 0;
        byte[] t1 = new byte[t1Len];

        BigInteger v;
        do {
            // fill the lowest bytes with random values
            byte[] r =new byte[1];
            for (int i = 0; i < t1MSB; i++) {
                // One byte is drawn per nextBytes call.
                Prng.nextBytes(r);
                t1[i] = r[0];
            }
            
            do {
                // fill the remaining bytes below the top one with random values
                for (int i = t1MSB; i < t1Last; i++) {
                    Prng.nextBytes(r);
                    t1[i] = r[0];
                }
                
                // fill HighByte masked bits with random data
                Prng.nextBytes(r);
                t1[t1Last] = (byte) (r[0] & hbMask);

                // bytes are little-endian
                v = intFromBytesLsb(t1, 0, t1Len);

                // if v >= N generate again
            } while (v.compareTo(EcN) >= 0); 

            // if v is 0 generate again - very very low probability
        } while (v.signum() == 0);

        return v;
    }
    
    // C = 2*C in affine coordinates
    private void AfDbl(EcPointX962 C) {
        // Tangent rule: slope t7 = (3x^2 + a)/(2y), new x = t7^2 - 2x and new y = t7*(x - newX) -
        // y. The result overwrites C's fields, and 2y must be invertible, so y must be nonzero mod
        // M.
        BigInteger y4, t3, t4, t6, t7;

        t3 = BaseSquare(C.x);
        t4 = BaseAdd(BaseAdd(BaseAdd(t3, t3), t3), EcA);
        t6 = BaseAdd(C.y, C.y);
        t6 = BaseInverse(t6);
        t7 = BaseMul(t4, t6);
        t6 = BaseSquare(t7);
        t3 = BaseSub(BaseSub(t6, C.x), C.x);
        t6 = BaseSub(C.x, t3);
        t6 = BaseMul(t7, t6);
        y4 = BaseSub(t6, C.y);
        
        // Both coordinates are computed before either field is written, because the y formula
        // still reads the old C.x.
        C.x = t3;
        C.y = y4;
    }
    
    // C = C + D in affine coordinates
    public void AfSum(EcPointX962 C, EcPointX962 D) {
        // Adds D into C in place and leaves D unchanged. Equal x leads to doubling when y also
        // matches, or to the infinite sum for C = -D. Distinct x uses the chord slope t7 = (y2 -
        // y1)/(x2 - x1), with x3 = t7^2 - x1 - x2 and y3 = t7*(x1 - x3) - y1.
        BigInteger x1, y1, x2, y2, t3, t7;

        // C takes D's coordinate objects, which is harmless because BigInteger is immutable.
        if (C.isInfinity()) { // C is infinity
            C.x = D.x;
            C.y = D.y;
        }
        else if (D.isInfinity()) {  // D is infinity
            return;
        }
        else {
            x1 = C.x;
            y1 = C.y;
            x2 = D.x;
            y2 = D.y;

            if (x1.compareTo(x2) == 0) {
                if (y1.compareTo(y2) == 0) { // C == D
                    AfDbl(C);
                } 
                else { // C == -D, result is infinity
                    // Check tests the outcome of this method with isInfinity, so this zero pair is
                    // the infinite sum it must detect.
                    C.x = BigInteger.ZERO;
                    C.y = BigInteger.ZERO;
                }
            }
            else {
                t7 = BaseMul(BaseSub(y2, y1), BaseInverse(BaseSub(x2, x1)));
                t3 = BaseSub(BaseSub(BaseSquare(t7), x1), x2);
                C.x = t3;
                C.y = BaseSub(BaseMul(t7, BaseSub(x1, t3)), y1);
            }
        }
    }
    
    // returns public key for the given private key
    public EcPointX962 CalcPublicKey(BigInteger private_key) {
        // Only the low keyLength bits of private_key affect the result, because ScalarMul scans
        // only those bits.
        if (!BpPresent) return null;

    // Q=L*P
        return ScalarMul(private_key, EcP);
    }
    
    // checks signature for digest, where public_key is EcPoint, digest is byte[], signature is byte[]  
    public boolean Check(EcPointX962 public_key, byte[] digest, byte[] signature) {
        // Parses R and S from a DER SEQUENCE of two INTEGERs and requires both in 1..N-1. It then
        // accepts when the x of u1*G + u2*Q, reduced mod N, equals R, with u1 = e/S and u2 = R/S
        // mod N.
        int len;

    // check input for null and short arrays
        if (!BpPresent 
                || signature == null 
                || signature.length < 8 
                || signature[0] != 0x30) 
            return false;
        
    // get RS integers; len is 1 for the long length form
        len = (signature[1] >> 7) & 1;
        // len is 1 when the sequence length byte has its top bit set (long form such as 0x81),
        // which moves every later field one byte right. r_offset skips the SEQUENCE tag, the
        // length byte or bytes, the INTEGER tag and the INTEGER length.
        int r_offset = len + 4;
        // s_offset is where S's bytes start, after R's bytes, its INTEGER tag and its length.
        // Example 30 44 02 20 <32 bytes> 02 20 <32 bytes>: len 0, r_offset 4, s_offset 38, and
        // signature[37] = 32 with 32 + 38 = 70, the full length, so the layout passes.
        int s_offset = r_offset + (signature[len + 3] & 0xff) + 2;
        if (s_offset > signature.length 
                || signature[s_offset - 1] + s_offset != signature.length) 
            return false;

        // Leading zero bytes in the DER integers do not change the values, because the bytes are
        // read as unsigned.
        BigInteger R = intFromBytesMsb(
                signature,
                r_offset,
                signature[len + 3] & 0xff);
        BigInteger S = intFromBytesMsb(
                signature, 
                s_offset,
                signature[s_offset - 1] & 0xff);
        
    // checks
        if (!BpPresent 
                || R == null
                || S == null
                || R.signum() == 0
                || S.signum() == 0
                || R.compareTo(EcN) >= 0
                || S.compareTo(EcN) >= 0)
            return false;
        
    // begin checking
    // u1 = ((H * S^-1) mod n);
        BigInteger t2 = intFromDigest(digest);
        // S is in 1..N-1, so for a prime N its inverse exists.
        BigInteger t4 = ModInverse(S, EcN);
        t2 = t2.multiply(t4).mod(EcN);
    // u2 = ((R * S^-1) mod n); 
        BigInteger t5 = R.multiply(t4).mod(EcN);
        // The two products are combined with AfSum, which also covers the cases where they are
        // equal or opposite.
        EcPointX962 t6 = ScalarMul(t2, EcP);
        AfSum(t6, ScalarMul(t5, public_key));
        // An infinite sum has no x to compare with R, so it is rejected.
        if (t6.isInfinity()) return false;
        if (R.compareTo(t6.x.mod(EcN)) != 0) return false;

        return true;
    }
    
    // returns x coordinate of private_key*theirq as a fixed-length byte array
    public byte[] DeriveSharedSecret(BigInteger private_key, EcPointX962 theirq, int mode) {
        // Returns the x coordinate of private_key*theirq as exactly ceil(bitLength(M)/8)
        // big-endian bytes, left-padded with zeros, or null when no field is set, theirq fails the
        // curve check or mode is above 1.
        byte[] gp_res;

        if (keyLength == 0) return null;

    // Verify that theirq is a legitimate public key.
        if (!VerifyPublicKeyPartial(theirq)) return null;
        // Any mode above 1 is refused; other values lead to the same computation and output.
        if (mode > 1) return null;

        EcPointX962 r = ScalarMul(private_key, theirq);
        // toByteArray may add a leading sign byte or give fewer bytes than res_len; copying its
        // last i_len bytes right-aligned drops the sign byte and pads with zeros. Example for
        // P-256: res_len is 32, and a 33-byte array with a leading zero contributes its last 32
        // bytes.
        gp_res = r.x.toByteArray();
        int res_len = (EcM.bitLength() + 7) / 8;
        int i_len = gp_res.length;
        if (i_len > res_len) i_len = res_len;
        byte[] derived_key = new byte[res_len];
        
        System.arraycopy(gp_res, gp_res.length - i_len, derived_key, res_len - i_len, i_len);
        // Zeroes the intermediate copy of the shared x and calls Cleanup on the product point
        // before returning.
        Arrays.fill(gp_res, (byte) 0);
        r.Cleanup();

        return derived_key;
    }
    
    // generates and returns random private key in range 1..N-1
    public BigInteger GeneratePrivateKey() {
        // check if Prng or keyLength is not set (in this case keyLength == 0)
        if (keyLength == 0 || Prng == null) return null;

        // intGenRandom already excludes zero, so this loop ends after its first pass.
        BigInteger key;
        do { 
            key = intGenRandom();
        } while (key.signum() == 0);

        return key;
    }
    
    public int GetKeyLength() {
        return keyLength;
    }

    /**
     * Order is M, A, B, N, Px, Py; EcP must be set before this is called.
     */
    public BigInteger[] GetParams() {
        return new BigInteger[] {EcM, EcA, EcB, EcN, EcP.x, EcP.y};
    }
    
    // mult. operation for BigInteger private key and EcPointX962 (Montgomery ladder)
    public EcPointX962 ScalarMul(BigInteger key, EcPointX962 base) {
        // Montgomery ladder: S starts as infinity [1:0] and T as the base [x:1], and each step
        // keeps T - S = base, so the Px given to MAddDblP stays fixed. For each bit from
        // keyLength-1 down, a 1 sets S = S+T and T = 2T, and a 0 sets T = S+T and S = 2S by
        // swapping the argument roles. Every bit costs the same formula, and at the end S =
        // key*base and T = S + base.
        BigInteger S, Sz, T, Tz, Px, Py;
        
        S = BigInteger.ONE;
        Sz = BigInteger.ZERO;
        T = base.x;
        Tz = BigInteger.ONE;
        Px = base.x;
        Py = base.y;

        for (int i = keyLength - 1; i >= 0; i--) {
            if (key.testBit(i)) {
                BigInteger[] r = MAddDblP(S, Sz, T, Tz, Px);
                S = r[0]; Sz = r[1]; T = r[2]; Tz = r[3];
            } else {
                BigInteger[] r = MAddDblP(T, Tz, S, Sz, Px);
                T = r[0]; Tz = r[1]; S = r[2]; Sz = r[3];
            }
        }
        
        // Sz = 0 means S is infinity, as with key 0 or key = N for a point of order N.
        if (Sz.signum() == 0) {
            return new EcPointX962();  // infinity  
        }

        // Tz = 0 means S + base is infinity, so S = -base and the result comes from negating Py;
        // Mxy cannot handle this case because its denominator contains z2.
        if (Tz.signum() == 0) {
            return new EcPointX962(base.x, EcM.subtract(Py));  // result is -base
        }

        BigInteger[] rr = Mxy(S, Sz, T, Tz, Px, base.y);

        return new EcPointX962(rr[0], rr[1]);
    }

    /**
     * Starts a new parameter set: keyLength becomes the bit length of p and the base point flag
     * clears. SetCurve and SetBasePoint must follow, and this method always returns true.
     */
    public boolean SetBaseField(BigInteger p) {
        EcM = p;

        keyLength = p.bitLength();

        BpPresent = false;

        return true;
    }

    /**
     * Needs a field, and PointOnCurve reads EcA and EcB, so SetCurve must come first. The point
     * kept is P.newCopy(), not P itself.
     */
    public boolean SetBasePoint(EcPointX962 P) {
        if (keyLength == 0) return false;

        if (!PointOnCurve(P)) return false;
        EcP = P.newCopy();
        BpPresent = true;

        return true;
    }
    
    /**
     * Requires SetBaseField first. Raising keyLength by one when q is longer than M lets
     * ScalarMul, intGenRandom and intFromDigest cover every bit of N.
     */
    public boolean SetCurve(BigInteger a, BigInteger b, BigInteger q) {
        if (EcM == null) return false;
        EcA = a;
        EcB = b;
        EcN = q;
        
        if (q.bitLength() > keyLength) {
            keyLength++;
        }
        
        BpPresent = false;

        return true;
    }

    // string parameters must be in hex format e.g. "0B85A2"
    public boolean SetParamsByStr(String M, String A, String B, String N, String Px, String Py) {
        // Sets field, curve and base point in that order. The base point is not passed through
        // PointOnCurve as in SetBasePoint, and SetCurve's result is ignored because SetBaseField
        // has just set EcM. Malformed hex makes the BigInteger constructor throw
        // NumberFormatException.
        if (!SetBaseField(new BigInteger(M, 16))) return false; // M is base field

        SetCurve(new BigInteger(A, 16),
                new BigInteger(B, 16),
                new BigInteger(N, 16));

        EcP = new EcPointX962(Px, Py);
        BpPresent = true;

        return true;
    }
    
    public boolean SetStdParams(int params_id) {
        // Selects hex strings for the requested curve and hands them to SetParamsByStr; an unknown
        // id returns false.
        String M;
        String A;
        String B;
        String N;
        String Px;
        String Py;

        // reset key length
        keyLength = 0; 

        // Because keyLength was zeroed just above, a failed lookup leaves every method guarded by
        // keyLength returning null or false.
        switch (params_id) {
        case PM_SEC_P160r2:
            M = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFAC73";
            A = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFAC70";
            B = "B4E134D3FB59EB8BAB57274904664D5AF50388BA";
            Px = "52DCB034293A117E1F4FF11B30F7199D3144CE6D";
            Py = "FEAFFEF2E331F296E071FA0DF9982CFEA7D43F2E";
            N = "0100000000000000000000351EE786A818F3A1A16B";
            break;
        case PM_NIST_P192:
            M = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF";
            A = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC";
            B = "64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1";
            Px = "188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012";
            Py = "07192B95FFC8DA78631011ED6B24CDD573F977A11E794811";
            N = "FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831";
            break;
        case PM_BP_P192r1:
            M = "C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86297";
            A = "6A91174076B1E0E19C39C031FE8685C1CAE040E5C69A28EF";
            B = "469A28EF7C28CCA3DC721D044F4496BCCA7EF4146FBF25C9";
            Px = "C0A0647EAAB6A48753B033C56CB0F0900A2F5C4853375FD6";
            Py = "14B690866ABD5BB88B5F4828C1490002E6773FA2FA299B8F";
            N = "C302F41D932A36CDA7A3462F9E9E916B5BE8F1029AC4ACC1";
            break;
        case PM_NIST_P224:
            M = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001";
            A = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFE";
            B = "B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4";
            Px = "B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21";
            Py = "BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34";
            N = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D";
            break;
        case PM_BP_P224r1:
            M = "D7C134AA264366862A18302575D1D787B09F075797DA89F57EC8C0FF";
            A = "68A5E62CA9CE6C1C299803A6C1530B514E182AD8B0042A59CAD29F43";
            B = "2580F63CCFE44138870713B1A92369E33E2135D266DBB372386C400B";
            Px = "0D9029AD2C7E5CF4340823B2A87DC68C9E4CE3174C1E6EFDEE12C07D";
            Py = "58AA56F772C0726F24C6B89E4ECDAC24354B9E99CAA3F6D3761402CD";
            N = "D7C134AA264366862A18302575D0FB98D116BC4B6DDEBCA3A5A7939F";
            break;
        case PM_NIST_P256:
            M = "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF";
            A = "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC";
            B = "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B";
            Px = "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296";
            Py = "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5";
            N = "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551";
            break;
        case PM_BP_P256r1:
            M = "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377";
            A = "7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9";
            B = "26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6";
            Px = "8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262";
            Py = "547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997";
            N = "A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7";
            break;
        case PM_BP_P320r1:
            M = "D35E472036BC4FB7E13C785ED201E065F98FCFA6F6F40DEF4F92B9EC7893EC28FCD412B1F1B32E27";
            A = "3EE30B568FBAB0F883CCEBD46D3F3BB8A2A73513F5EB79DA66190EB085FFA9F492F375A97D860EB4";
            B = "520883949DFDBC42D3AD198640688A6FE13F41349554B49ACC31DCCD884539816F5EB4AC8FB1F1A6";
            Px = "43BD7E9AFB53D8B85289BCC48EE5BFE6F20137D10A087EB6E7871E2A10A599C710AF8D0D39E20611";
            Py = "14FDD05545EC1CC8AB4093247F77275E0743FFED117182EAA9C77877AAAC6AC7D35245D1692E8EE1";
            N = "D35E472036BC4FB7E13C785ED201E065F98FCFA5B68F12A32D482EC7EE8658E98691555B44C59311";
            break;
        case PM_NIST_P384:
            M = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFF";
            A = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFC";
            B = "B3312FA7E23EE7E4988E056BE3F82D19181D9C6EFE8141120314088F5013875AC656398D8A2ED19D2A85C8EDD3EC2AEF";
            Px = "AA87CA22BE8B05378EB1C71EF320AD746E1D3B628BA79B9859F741E082542A385502F25DBF55296C3A545E3872760AB7";
            Py = "3617DE4A96262C6F5D9E98BF9292DC29F8F41DBD289A147CE9DA3113B5F0B8C00A60B1CE1D7E819D7A431D7C90EA0E5F";
            N = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC7634D81F4372DDF581A0DB248B0A77AECEC196ACCC52973";
            break;
        case PM_BP_P384r1:
            M = "8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729901D1A71874700133107EC53";
            A = "7BC382C63D8C150C3C72080ACE05AFA0C2BEA28E4FB22787139165EFBA91F90F8AA5814A503AD4EB04A8C7DD22CE2826";
            B = "04A8C7DD22CE28268B39B55416F0447C2FB77DE107DCD2A62E880EA53EEB62D57CB4390295DBC9943AB78696FA504C11";
            Px = "1D1C64F068CF45FFA2A63A81B7C13F6B8847A3E77EF14FE3DB7FCAFE0CBD10E8E826E03436D646AAEF87B2E247D4AF1E";
            Py = "8ABE1D7520F9C2A45CB1EB8E95CFD55262B70B29FEEC5864E19C054FF99129280E4646217791811142820341263C5315";
            N = "8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B31F166E6CAC0425A7CF3AB6AF6B7FC3103B883202E9046565";
            break;
        case PM_BP_P512r1:
            M = "AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA703308717D4D9B009BC66842AECDA12AE6A380E62881FF2F2D82C68528AA6056583A48F3";
            A = "7830A3318B603B89E2327145AC234CC594CBDD8D3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CA";
            B = "3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CADC083E67984050B75EBAE5DD2809BD638016F723";
            Px = "81AEE4BDD82ED9645A21322E9C4C6A9385ED9F70B5D916C1B43B62EEF4D0098EFF3B1F78E2D0D48D50D1687B93B97D5F7C6D5047406A5E688B352209BCB9F822";
            Py = "7DDE385D566332ECC0EABFA9CF7822FDF209F70024A57B1AA000C55B881F8111B2DCDE494A5F485E5BCA4BD88A2763AED1CA2B2FA8F0540678CD1E0F3AD80892";
            N = "AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA70330870553E5C414CA92619418661197FAC10471DB1D381085DDADDB58796829CA90069";
            break;
        case PM_NIST_P521:
            M = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
            A = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC";
            B = "0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00";
            Px = "00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66";
            Py = "011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650";
            N = "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409";
            break;
        case PM_X962_P239v1:
            M = "7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFF";
            A = "7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFC";
            B = "6B016C3BDCF18941D0D654921475CA71A9DB2FB27D1D37796185C2942C0A";
            Px = "0FFA963CDCA8816CCC33B8642BEDF905C3D358573D3F27FBBD3B3CB9AAAF";
            Py = "7DEBE8E4E90A5DAE6E4054CA530BA04654B36818CE226B39FCCB7B02F1AE";
            N = "7FFFFFFFFFFFFFFFFFFFFFFF7FFFFF9E5E9A9F5D9071FBD1522688909D0B";
            break;

        default: return false;
        }

        if (!SetParamsByStr(
                M, A, B, N, Px, Py)) return false;

        return true;
    }
    
    public boolean SetStdParamsByEncodedOid(byte[] oid, int oid_offset) {
        // Compares the encoded OID at oid_offset, tag and length bytes included, with three fixed
        // prefixes in turn. The byte after a matching prefix selects a PM_ id, SetStdParams loads
        // that curve, and no match returns false.
        byte[] oid_prefix;
        int oid_last_id;
        
        oid_prefix = new byte[] {0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01}; 
        oid_last_id = getOidLastId(oid, oid_offset, oid_prefix);
        // A failed prefix match gives -1, which matches no case here and falls through to the next
        // prefix.
        if (oid_last_id == 1) {
            oid_last_id = PM_NIST_P192;
        }
        else if (oid_last_id == 4) { 
            oid_last_id = PM_X962_P239v1;
        }
        else if (oid_last_id == 7) {
            oid_last_id = PM_NIST_P256;
        }
        else {
// check if this is other supported OID - some Brainpool curves
            oid_prefix = new byte[] {0x06, 0x09, 0x2B, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01}; 
            oid_last_id = getOidLastId(oid, oid_offset, oid_prefix);
            if (oid_last_id == 3) {
                oid_last_id = PM_BP_P192r1;
            }
            else if (oid_last_id == 5) {
                oid_last_id = PM_BP_P224r1;
            }
            else if (oid_last_id == 7) {
                oid_last_id = PM_BP_P256r1;
            }
            else if (oid_last_id == 9) {
                oid_last_id = PM_BP_P320r1;
            }
            else if (oid_last_id == 11) {
                oid_last_id = PM_BP_P384r1;
            }
            else if (oid_last_id == 13) {
                oid_last_id = PM_BP_P512r1;
            }
            else {
                // Last prefix tried; here the selecting byte is compared with 30 and with 33 to
                // 35.
                oid_prefix = new byte[] {0x06, 0x05, 0x2B, (byte) 0x81, 0x04, 0x00}; 
                oid_last_id = getOidLastId(oid, oid_offset, oid_prefix);
                if (oid_last_id == 30) {
                    oid_last_id = PM_SEC_P160r2;
                }
                else if (oid_last_id == 33) {
                    oid_last_id = PM_NIST_P224;
                }
                else if (oid_last_id == 34) {
                    oid_last_id = PM_NIST_P384;
                }
                else if (oid_last_id == 35) {
                    oid_last_id = PM_NIST_P521;
                }
                else return false; // unsupported OID
            }
        }
                    
        return SetStdParams(oid_last_id);
    }

    // returns byte[] signature, where digest is byte[], private_key is BigInteger
    public byte[] Sign(BigInteger private_key, byte[] digest) {
        // Needs a field, a random source and a base point. Produces r = x(k*G) mod N and s =
        // k^-1*(e + d*r) mod N with a fresh k, retrying while r or s is zero, and then DER-encodes
        // both.
        if (keyLength == 0) return null;
        if (Prng == null) return null;
        if (!BpPresent) return null;

        BigInteger r;
        BigInteger s;

        BigInteger e = intFromDigest(digest); 

        while (true) {
            // k comes from intGenRandom, so it is uniform in 1..N-1, and every retry draws a new
            // k.
            BigInteger k = intGenRandom(); // 1<=k<n
            // 1) Calculate k*G = (x1,y1) 
            r = ScalarMul(k, EcP).x.mod(EcN);
            if (r.signum() == 0) continue; // generate again to verify 1<=r<=n-1 
            // compute s = k^-1(e + d*r) mod n
            s = (private_key.multiply(r)).add(e);
            s = s.mod(EcN);
            // For a prime N and k in 1..N-1 the inverse exists, so modInverse does not throw here.
            k = k.modInverse(EcN);
            s = s.multiply(k);
            s = s.mod(EcN);
            if (s.signum() != 0) break;
        }

        byte[] bytes_r = toDerInteger(r);
        byte[] bytes_s = toDerInteger(s);

        // The header is 2 bytes when the body is below 128 bytes, otherwise 3 bytes with the 0x81
        // long form. Example: two 35-byte DER integers give body_len 70 and hdr_len 2.
        int body_len = bytes_r.length + bytes_s.length;
        int hdr_len = 2 + ((body_len >> 7) & 1);
        byte[] der = new byte[hdr_len + body_len];

        System.arraycopy(bytes_r, 0, der, hdr_len, bytes_r.length);
        System.arraycopy(bytes_s, 0, der, hdr_len + bytes_r.length, bytes_s.length);
        der[0] = 0x30; // ASN.1 SEQUENCE tag            
        // For the short form der[1] is overwritten on the next store, because hdr_len - 1 is 1;
        // for the long form it stays 0x81 and the length goes to der[2].
        der[1] = (byte) 0x81;                         
        // length value
        der[hdr_len - 1] = (byte) (body_len & 0xFF);

        return der;
    }   
    
    // checks that the point lies on the curve and nQ=O 
    public boolean VerifyPublicKey(EcPointX962 for_verify) {
        // check if public key is on the curve
        if (!VerifyPublicKeyPartial(for_verify)) return false;

        // N*Q is infinity only when Q's order divides N, so for a prime N and a Q that is not
        // infinity, Q has order exactly N.
        if (ScalarMul(EcN, for_verify).isInfinity()) return true;

        return false;   
    }
    
    // checks that the point lies on the curve
    public boolean VerifyPublicKeyPartial(EcPointX962 for_verify) {
        // check if Order is defined
        if (EcN.signum() == 0) return false;
        // reject point at infinity
        if (for_verify.isInfinity()) return false; 
        
        // check if public key is on the curve
        if (!PointOnCurve(for_verify)) return false;

        // Only infinity and the curve equation are checked here, not the point's order;
        // VerifyPublicKey adds that test.
        return true;
    }

    // decodes an uncompressed or compressed point
    public EcPointX962 fromByteArrayEP(byte[] r, int o, int len) {
        // Decodes a flag byte r[o] followed by coordinates, and len counts the flag byte. If bit
        // 0x04 is set the point is uncompressed: X and Y take len/2 bytes each, so len must be
        // odd, for example 65 for 32-byte coordinates. Otherwise bit 0x02 must be set and the
        // remaining len-1 bytes are X.
        if (keyLength == 0) return null;
        BigInteger x, y;

        // Only bit 0x04 is tested, so any flag with that bit set takes the uncompressed path.
        if ((r[0+o] & 0x04) != 0) {
            // uncompressed point
            if ((len & 1) == 0) return null;
        // read X
            byte[] X = new byte[len/2];

            // The buffer X is reused for Y; new BigInteger reads it before the second copy
            // overwrites it.
            System.arraycopy(r, 0+o+1, X, 0, len/2);
            x = new BigInteger(1, X);
// read Y    
            System.arraycopy(r, 0+o+1+len/2, X, 0, len/2);
            y = new BigInteger(1, X);

            return new EcPointX962(x, y);
        }

        // check compression flags
        if ((r[0+o] & 0x02) == 0) {
            // this is not COMPRESSED pt
            return null;
        }

        // this is COMPRESSED pt 
        // so, we have X and D (one bit from Y) 
        byte[] X = new byte[len-1];
        // Flag bit 0 carries the parity of y: 0x02 selects the even root and 0x03 the odd one.
        System.arraycopy(r, 0+o+1, X, 0, len-1);
        x = new BigInteger(1, X);

        // rhs = x^3 + a*x + b
        BigInteger rhs = BaseSquare(x);
        rhs = BaseMul(rhs, x);
        BigInteger tmp = BaseMul(x, EcA);
        rhs = BaseAdd(BaseAdd(rhs, tmp), EcB);
        // Roots are computed only when M is 3 mod 4 (low bits 11), where rhs^((M+1)/4) is a square
        // root whenever rhs is a square; any other prime returns null.
        if (EcM.testBit(0) && EcM.testBit(1)) {
            // M = 3 mod 4: y = rhs^((M+1)/4)
            y = BigInteger.ONE;
            // tmp = (M + 1) >> 2, an exact division because M + 1 is a multiple of 4.
            tmp = y.add(EcM);
            tmp = tmp.shiftRight(2);
            y = BaseExp(rhs, tmp);
            // If the root's parity differs from the flag bit, the other root M - y is used.
            if (y.testBit(0) != ((r[0+o] & 1) != 0))
                y = EcM.subtract(y);
        }
        else return null; // other not supported yet

        // reject if rhs is not a square
        tmp = BaseSquare(y);
        // rhs and y^2 both lie in [0, M), so a plain difference is zero exactly when y^2 matches
        // rhs; otherwise x has no point on the curve and null is returned.
        tmp = rhs.subtract(tmp);
        if (tmp.signum() != 0) return null;

        return new EcPointX962(x, y);
    }

    public byte[] toByteArray(EcPointX962 pt) {
        if (keyLength == 0) return null;
        
        // Builds 0x04 || X || Y with each coordinate in exactly klen = ceil(bitLength(M)/8) bytes,
        // right-aligned; a leading sign byte from toByteArray is dropped and shorter values are
        // zero-padded. For P-256 the result is 65 bytes.
        byte[] t1 = pt.x.toByteArray();
        byte[] t2 = pt.y.toByteArray();
        int klen = (EcM.bitLength() + 7) / 8;
        int t1_len = t1.length;
        int t2_len = t2.length;
        if (t1_len > klen) t1_len = klen;
        if (t2_len > klen) t2_len = klen;
        byte[] keyBytes = new byte[klen * 2 + 1];

        keyBytes[0] = 0x04;
        // X fills indices 1 to klen after the flag, and Y fills indices klen+1 to 2*klen.
        System.arraycopy(t1, t1.length - t1_len, keyBytes, klen - t1_len + 1, t1_len);
        System.arraycopy(t2, t2.length - t2_len, keyBytes, klen + 1 + (klen - t2_len), t2_len);

        return keyBytes;
    }

    // returns compressed encoding with 0x02/0x03 flag
    public byte[] toByteArrayCompressed(EcPointX962 pt) {
        if (keyLength == 0) return null;
        
        // Reuses the uncompressed form: keeps the flag and X, klen + 1 bytes, and replaces the
        // flag with 0x02 or 0x03 taken from the low bit of Y, the last byte of t1. For P-256 this
        // gives 33 bytes.
        byte[] t1 = toByteArray(pt);
        byte[] keyBytes = new byte[t1.length/2 + 1];

        System.arraycopy(t1, 0, keyBytes, 0, keyBytes.length);
        keyBytes[0] = (byte) ((t1[t1.length - 1] & 1) | 0x02);

        return keyBytes;
    }

    byte[] toDerInteger(BigInteger intgr) {
        // DER INTEGER: tag 0x02, one short-form length byte, then the two's-complement bytes.
        // offset inserts a zero byte, left zero by array creation, when the first byte has its top
        // bit set, so the value reads as positive.
        byte[] int_bytes = intgr.toByteArray();
        int offset = 1 & (int_bytes[0]>>7);
        byte[] der = new byte[2 + offset + int_bytes.length];

        System.arraycopy(int_bytes, 0, der, 2 + offset, int_bytes.length);
        der[0] = 0x02;
        der[1] = (byte) (offset + int_bytes.length);

        return der;
    }
}
