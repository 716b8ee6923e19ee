/*
 * Holds a curve point as x and y, each a 16-word int array, built from strings, byte arrays or
 * word arrays via BaseField; both coordinates zero marks infinity. equals compares all 16 words of
 * each coordinate, and newCopy and update copy element by element rather than sharing arrays.
 */
package ua.jalnedex.author.cryptolib;

public class EcPoint  {

	public int[] x, y;

	public EcPoint() {
		x = new int[16];
		y = new int[16];
	}

	public EcPoint(String p1x, String p1y) {
		x = BaseField.getElement(p1x);
		y = BaseField.getElement(p1y);
	}

	public EcPoint(byte[] p1x, byte[] p1y) {
		x = BaseField.getElement(p1x, p1x.length);
		y = BaseField.getElement(p1y, p1y.length);
	}

	public EcPoint(int[] p1, int[] p2) {
		this();
		update(p1, p2);
	}

	public void Cleanup() {
		for (int i = 0; i < 16; ++i) {
			x[i] = 0;
		}
		for (int i = 0; i < 16; ++i) {
			y[i] = 0;
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof EcPoint))
			return false;
		for (int i = 0; i < 16; ++i) {
			if (((EcPoint)obj).x[i] != x[i])
				return false;
		}
		for (int i = 0; i < 16; ++i) {
			if (((EcPoint)obj).y[i] != y[i])
				return false;
		}
		return true;
	}

	/**
	 * Uses only x[0], which equal points share, so it stays consistent with equals.
	 */
	public int hashCode() {
		return x[0];
	}
	
	public boolean isInfinity() {
		return BaseField.IsZero(x) && BaseField.IsZero(y);
	}

	public EcPoint newCopy() {
		EcPoint p = new EcPoint();
		System.arraycopy(x, 0, p.x, 0, 16);
		System.arraycopy(y, 0, p.y, 0, 16);
		return p;
	}

	public void update(int[] p1, int[] p2) {
		System.arraycopy(p1, 0, x, 0, 16);
		System.arraycopy(p2, 0, y, 0, 16);
	}

}
