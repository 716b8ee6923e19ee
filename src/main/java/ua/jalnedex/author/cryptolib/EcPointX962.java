/*
 * Holds a point as two BigIntegers, parsed as hexadecimal when given strings, with (0, 0) meaning
 * infinity. newCopy shares the immutable coordinates, and once Cleanup nulls them, isInfinity
 * throws NullPointerException.
 */
package ua.jalnedex.author.cryptolib;

import java.math.BigInteger;

public class EcPointX962 {

	public BigInteger x, y;

	public EcPointX962() {
		x = BigInteger.ZERO;
		y = BigInteger.ZERO;
	}

	public EcPointX962(String Px, String Py) {
		this(new BigInteger(Px, 16), new BigInteger(Py, 16));
	}

	public EcPointX962(BigInteger Px, BigInteger Py) {
		x = Px;
		y = Py;
	}

	public void Cleanup() {
		x = null;
		y = null;
	}

	public boolean isInfinity() {
		return x.signum() == 0 && y.signum() == 0;
	}

	public EcPointX962 newCopy() {
		return new EcPointX962(x, y);
	}

}
