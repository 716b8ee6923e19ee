/*
 * Lists the accepted certificate policy OIDs as one comma-separated string, and picks the OCSP
 * digest OID from the certificate's signature algorithm, falling back to the base class.
 */
package ua.minevan.DsLib;

import ua.minevan.DsLib.Certificates.CertificateValidationPolicy;

@SuppressWarnings("unused")
public class UkraineStdPolicy extends CertificateValidationPolicy {
	@Override
	public String getAcceptablePolicy() {
		return
				"1.2.804.2.1.1.1.2.1, " +
				"1.2.804.2.1.1.1.2.2, " +
				"0.4.0.1862.1.1, " +
				"0.4.0.1862.1.2, " +
				"0.4.0.1862.1.4, " +
				"0.4.0.1862.1.6, " +
				"0.4.0.2, " +
				"0.4.0.4, " +
				"0.4.0.6";
	}

	@Override
	public String getOcspDigestOid(Certificate cer) throws CertificateException {
		String oid = cer.getSignatureAlgOid();
		
		// Prefix matching also catches longer OIDs that begin with these strings; any other OID
		// goes to the base class.
		if (oid.startsWith("1.2.804.2.1.1.1.1.3.1")) {
			return "1.2.804.2.1.1.1.1.2.1";
		}

		if (oid.startsWith("1.2.804.2.1.1.1.1.3.6")) {
			return "1.2.804.2.1.1.1.1.2.2.1";
		}

		return super.getOcspDigestOid(cer);
	}
	
	
}
