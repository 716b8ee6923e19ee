/*
 * Base certificate lookup whose findCertificate always returns null; subclasses override it, and
 * the constants choose the search key.
 */
package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.CertificateException;

public class CertificateFinder {
	public static final int FCM_ISSUERnSERIAL = 0;
	public static final int FCM_KEYID = 1;
	public static final int FCM_SUBJECT = 2;

	protected CertificateFinder() {
	}

	public byte[] findCertificate(int searchBy, byte[] data) throws CertificateException {
		return null;
	}

	/**
	 * True only when both arrays are non-null, dn is exactly size bytes long, and it matches data
	 * from start onward.
	 */
	public static boolean compareToDN(byte[] data, int start, int size, byte[] dn) {
		int n;

		if (data == null || dn == null)
			return false;
		if (dn.length != size)
			return false;

		for (n = 0; n < size; n++) {
			if (data[start + n] == dn[n])
				continue;
			return false;
		}
		return true;
	}

}
