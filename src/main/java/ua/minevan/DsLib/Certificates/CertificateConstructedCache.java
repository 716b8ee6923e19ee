/*
 * Validator cache backed by a trusted finder, a general finder and a URI transport, with no state
 * of its own between calls. Trust comes only from the trusted finder: getCertStatus looks there
 * alone, and getSignerOf tries it first, then falls back to the general finder with an unknown
 * status. CRLs and OCSP responses are fetched live through the transport, and both set-status
 * calls do nothing.
 */
package ua.minevan.DsLib.Certificates;

import java.io.IOException;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.Two;

public class CertificateConstructedCache extends CertificateValidatorCache {
	protected CertificateFinder trustedStore;
	protected CertificateFinder generalStore;
	protected UriTransport transport;

	@Override
	public int getCertStatus(Certificate cert) throws CertificateException {
		byte[] ski = cert.getSubjectKeyIdentifier();
		byte[] subject = cert.getSubjectDN();

		byte[] trustedCert = null;
		// A key identifier lookup is preferred; the subject DN is used only when the certificate
		// has no SKI.
		if (ski != null)
			trustedCert = trustedStore.findCertificate(CertificateFinder.FCM_KEYID, ski);
		else
			trustedCert = trustedStore.findCertificate(CertificateFinder.FCM_SUBJECT, subject);

		// A lookup hit is not enough: the stored encoding must equal this certificate, so a
		// different certificate with the same SKI or subject reports unknown.
		if (trustedCert == null || !cert.isEqualTo(trustedCert))
			return CCHS_UNKNOWN;
		else
			return CCHS_TRUSTED;
	}

	@Override
	public void setCertStatus(Certificate cert, int status, long upTo) {
	}

	/**
	 * Запрос CRL по URI точке распределения + crl|без поддеревьев
	 */
	@Override
	public Two<CertRevocationList, Integer> getCrl(String uriName) {
		String pureName = uriName.split("[|]")[0];
		// Anything not starting with "http:" is marked CRL-ignore without a fetch; an "https:" URI
		// does not match this prefix either.
		if (pureName.indexOf("http:") != 0)
			return new Two<CertRevocationList, Integer>(null, CCHS_CRL_IGNORE);

		try {
			// Transport and parse failures are swallowed and reported below as a null CRL with
			// unknown status.
			byte[] data = transport.get(pureName, null, null);
			return new Two<CertRevocationList, Integer>(new CertRevocationList(data), CCHS_UNKNOWN);
		} catch (Exception e) {
		}
		return new Two<CertRevocationList, Integer>(null, CCHS_UNKNOWN);
	}

	@Override
	public void setCrlStatus(String uri, int status, long upTo) {
	}

	@Override
	public boolean isOcspSupport() {
		return true;
	}

	@Override
	public byte[] getOcsp(String destinationUri, byte[] ocspRequest) {
		try {
			return transport.post(destinationUri, ocspRequest, "application/ocsp-request", null);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public Two<Certificate, Integer> getSignerOf(Certificate cert) throws CertificateException {
		byte[] aki = cert.getAuthorityKeyIdentifier();
		byte[] issuerDn = cert.getIssuerDN();
		byte[] ret;

		if (aki != null)
			ret = trustedStore.findCertificate(CertificateFinder.FCM_KEYID, aki);
		else
			ret = trustedStore.findCertificate(CertificateFinder.FCM_SUBJECT, issuerDn);
		if (ret != null)
			return new Two<Certificate, Integer>(new Certificate(ret), CCHS_TRUSTED);

		// The general store may be null, in which case only the trusted store is searched; a match
		// found here comes back as unknown, not trusted.
		if (generalStore != null) {
			if (aki != null)
				ret = generalStore.findCertificate(CertificateFinder.FCM_KEYID, aki);
			else
				ret = generalStore.findCertificate(CertificateFinder.FCM_SUBJECT, issuerDn);

			if (ret != null)
				return new Two<Certificate, Integer>(new Certificate(ret), CCHS_UNKNOWN);
		}
		return new Two<Certificate, Integer>(null, CCHS_UNKNOWN);
	}

	public CertificateConstructedCache(CertificateFinder trustedStore, CertificateFinder generalStore,
			UriTransport transport) {
		this.trustedStore = trustedStore;
		this.generalStore = generalStore;
		this.transport = transport;
	}

	@Override
	public CertificateFinder getCertificateFinder() {
		return generalStore;
	}
}
