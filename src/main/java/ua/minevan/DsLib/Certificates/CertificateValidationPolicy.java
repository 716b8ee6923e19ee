/*
 * Default validation policy in which every answer is a constant, except getOcspDigestOid, which
 * picks a digest from the certificate's signature algorithm.
 */
package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.OcspResponse;

public class CertificateValidationPolicy {

	public boolean allowUnhashedOcsp() {
		return false;
	}

	public boolean allowTsTimeExtension() {
		return false;
	}

	public String getObligePolicy() {
		return null;
	}

	public String getAcceptablePolicy() {
		return "0.4.0.1862.1.1, 0.4.0.1862.1.2, 0.4.0.1862.1.4, 0.4.0.1862.1.5, 0.4.0.1862.1.6, 1.3.6.1.5.5.7.11.1, 1.3.6.1.5.5.7.11.2";
	}

	public String getDisplayName(int subPolicy) {
		return "General policy";
	}

	public String getSupportedExtension() {
		return "2.5.29.15, 2.5.29.19, 2.5.29.32, 2.5.29.37, 1.3.6.1.5.5.7.1.3";
	}

	public int getOcspTimeTolerance() {
		// Evaluates to 4200, seventy times sixty.
		return (60 + 10) * 60;
	}

	public int filterCert(Certificate cert, int depth) {
		return 0;
	}

	public int filterCrl(CertRevocationList crl, int depth) {
		return 0;
	}

	public int filterOcsp(OcspResponse ocsp, int depth) {
		return 0;
	}

	/**
	 * CRL errors may be bypassed for any certificate and any error code.
	 */
	public boolean allowBypassCrl(Certificate cert, int errCode) {
		return true;
	}

	public String getOcspDigestOid(Certificate cert) throws CertificateException {
		// Matching is by prefix: "1.2.840.113549.1.1.1" also matches longer OIDs such as
		// "1.2.840.113549.1.1.11", so these get SHA-256 too, and every other algorithm falls
		// through to SHA-1.
		String sigAlg = cert.getSignatureAlgOid();
		// Для ECDSA - SHA-256
		if (sigAlg.startsWith("1.2.840.10045.4.3."))
			return "2.16.840.1.101.3.4.2.1";
		// Для RSA - SHA-256
		if (sigAlg.startsWith("1.2.840.113549.1.1.1"))
			return "2.16.840.1.101.3.4.2.1";
		// Иначе - SHA-1
		return "1.3.14.3.2.26";
	}

}
