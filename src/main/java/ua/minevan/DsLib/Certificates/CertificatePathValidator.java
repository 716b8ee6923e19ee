/*
 * Validation runs through walk, which both public entry points reach: validate passes a null refs
 * array for the network path, and validateLong passes the reference blobs for the stored path. At
 * each depth walk picks the issuer, checks its signature with the shared verify, and hands
 * revocation to checkOnline (CRLs and OCSP fetched through the cache) or checkOffline (stored
 * values and references only). Both of those end in checkCrl or checkOcspResponse. hashMatches
 * ties references to values. The cache is state shared across calls: a revoked certificate is
 * marked untrusted there and fetched CRLs get a status, so later validations see them.
 */
package ua.minevan.DsLib.Certificates;

import java.util.Arrays;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsSystem;
import ua.minevan.DsLib.OcspRequest;
import ua.minevan.DsLib.OcspResponse;
import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.MessageVerifierAlg;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.Ddec.DerSearchRec;
import ua.minevan.DsLib.Utils.Three;
import ua.minevan.DsLib.Utils.Two;

/**
 * Builds and checks the path of a certificate up to a trusted one, with CRLs or OCSP for each
 * certificate below it. Returns a DsSystem.CVS_* code, CVS_VALID (0) when the path holds.
 *
 * Each certificate of the path, from the target (depth 0) up: policy.filterCert; the cache status
 * (a trusted certificate ends the path, a certificate cached as untrusted is not effective);
 * validity at the given time; critical extensions, the statements of critical QC statements among
 * the acceptable ones; at depth 0 the usage and the obliged policy;
 * above depth 0 the CA flag and path length; then the issuer (cache.getSignerOf, else the extra
 * certificates), its signature over the certificate and the revocation status of the certificate.
 * A non-zero answer of a policy filter is returned as the result.
 */
public class CertificatePathValidator {
	/**
	 * Bound of the walk: a chain not ended by a trusted certificate within 16 steps gives
	 * CVS_UNKNOWN_CA.
	 */
	static final int MAX_PATH_DEPTH = 16;
	/**
	 * Extended key usage that a delegated OCSP responder's certificate must carry.
	 */
	static final String OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

	CryptoAlgorithmFactory factory;
	/**
	 * Source of trust status, issuers, CRLs and OCSP answers; it is also written to, since
	 * revocation and CRL results are recorded here.
	 */
	CertificateValidatorCache cache;
	boolean preferOcsp;

	public CertificatePathValidator(CryptoAlgorithmFactory factory, CertificateValidatorCache cache) {
		this(factory, cache, false);
	}

	/**
	 * @param preferOcsp ask the OCSP responder first, CRLs only when it cannot be reached; else
	 *                   OCSP is asked only when no CRL is found
	 */
	public CertificatePathValidator(CryptoAlgorithmFactory factory, CertificateValidatorCache cache, boolean preferOcsp) {
		this.factory = factory;
		this.cache = cache;
		this.preferOcsp = preferOcsp;
	}

	public int validate(Certificate cert, String usage, long time, CertificateValidationPolicy policy) {
		return validate(cert, usage, time, policy, null);
	}

	/**
	 * @param usage      extended key usage OID the target must allow, or "any"
	 * @param time       the time of validity, 0 = now
	 * @param extraCerts further certificates to build the path from, or null
	 */
	public int validate(Certificate cert, String usage, long time, CertificateValidationPolicy policy,
			CertificateFinder extraCerts) {
		// A null refs array makes walk check revocation online.
		return walk(cert, usage, time, policy, extraCerts, null);
	}

	/**
	 * The same from CAdES-C references and, for CAdES-X, values (as CmsAdvanced writes them),
	 * without the network: each issuer must be among certRefs; the revocation data of depth n are
	 * the values, or the cache entries, that the n-th entry of revRefs names.
	 */
	public int validateLong(Certificate cert, String usage, long time, CertificateValidationPolicy policy,
			byte[] certRefs, byte[] revRefs, byte[] certValues, byte[] revValues) {
		// The certificate values become a finder, so walk searches them for issuers as it does
		// extraCerts; without values only the cache supplies issuers.
		CertstoreCms values = null;
		if (certValues != null) {
			values = new CertstoreCms(null);
			for (DerSearchRec s = Ddec.DerFindFirstElement(certValues, "S"); s != null; s = Ddec.DerFindNextElement(s))
				values.addCertificate(s.der.Copy(s.size));
		}
		// walk reads refs by position: 0 is the certificate references, 1 the revocation
		// references, 2 the revocation values.
		return walk(cert, usage, time, policy, values, new byte[][] { certRefs, revRefs, revValues });
	}

	int walk(Certificate cert, String usage, long time, CertificateValidationPolicy policy, CertificateFinder extra,
			byte[][] refs) {
		// Zero stands for the current time, taken once so every depth checks against the same
		// instant.
		if (time == 0)
			time = System.currentTimeMillis();
		try {
			for (int depth = 0; depth < MAX_PATH_DEPTH; depth++) {
				// The policy filter runs first, so it can reject a certificate before the cache
				// and the checks below see it.
				int ret = policy.filterCert(cert, depth);
				if (ret != 0)
					return ret;
				int status = cache.getCertStatus(cert);
				// A trusted certificate is still checked for validity, extensions and, as the
				// target, usage before it ends the path.
				if (status == CertificateValidatorCache.CCHS_UNTRUSTED || !cert.isValidAtTime(time))
					return DsSystem.CVS_NOT_EFFECTIVE;
				if (cert.hasCriticalExtensionExcept(policy.getSupportedExtension()) || !qcStatementsAccepted(cert, policy))
					return DsSystem.CVS_VIOLATE_POLICY;
				if (depth == 0) {
					// With a specific usage the target must allow it and carry no other critical
					// extended usage; "any" skips both tests.
					if (!"any".equals(usage) && (!cert.isEkuAllowed(usage) || cert.hasCriticalEkuExcept(usage)))
						return DsSystem.CVS_VIOLATE_USAGE;
					if (policy.getObligePolicy() != null && !hasPolicy(cert, policy.getObligePolicy()))
						return DsSystem.CVS_VIOLATE_POLICY;
				}
				// Success happens only here, when the walk reaches a certificate the cache trusts.
				// For the path length check after it: the direct issuer (depth 1) needs a maximum
				// of at least 0, the CA above it (depth 2) at least 1.
				if (status == CertificateValidatorCache.CCHS_TRUSTED)
					return DsSystem.CVS_VALID;
				// pathLen counts the CA certificates below this one, the target left out
				if (depth > 0 && (!cert.isCA() || cert.getMaxPathLength() < depth - 1))
					return DsSystem.CVS_VIOLATE_USAGE;

				// The cache is asked first; the extra certificates are searched only when it knows
				// no issuer, by authority key identifier when the certificate has one, else by
				// issuer name.
				Certificate issuer = cache.getSignerOf(cert).first;
				if (issuer == null && extra != null) {
					byte[] aki = cert.getAuthorityKeyIdentifier();
					byte[] enc = (aki != null) ? extra.findCertificate(CertificateFinder.FCM_KEYID, aki)
							: extra.findCertificate(CertificateFinder.FCM_SUBJECT, cert.getIssuerDN());
					if (enc != null)
						issuer = new Certificate(enc);
				}
				// An untrusted certificate that is its own issuer cannot lead further, so the walk
				// stops here instead of repeating the same certificate.
				if (issuer == null || issuer.isEqualTo(cert))
					return DsSystem.CVS_UNKNOWN_CA;
				// In the stored form every issuer must match one of the certificate references by
				// hash.
				if (refs != null && !isReferenced(refs[0], issuer))
					return DsSystem.CVS_UNREFERENCED_CA;
				// The signature is checked before any revocation work; a failure returns
				// CVS_BROKEN or CVS_ALG_NOT_SUPPORTED.
				ret = verify(cert.getEncoded(), issuer, DsSystem.CVS_BROKEN);
				if (ret != DsSystem.CVS_VALID)
					return ret;

				// Revocation is checked for the certificate, not the issuer; the issuer gets its
				// own check at the next depth, when it becomes cert.
				ret = (refs == null) ? checkOnline(cert, issuer, depth, time, policy)
						: checkOffline(cert, issuer, depth, time, policy, refs[1], refs[2]);
				// Marking a revoked certificate untrusted in the cache makes later walks stop at
				// the status check without fetching revocation data.
				if (ret == DsSystem.CVS_REVOKED)
					cache.setCertStatus(cert, CertificateValidatorCache.CCHS_UNTRUSTED, 0);
				// missing or out-of-date revocation data may be let through by the policy
				if ((ret == DsSystem.CVS_UNKNOWN_CRL || ret == DsSystem.CVS_CRL_NOT_EFFECTIVE
						|| ret == DsSystem.CVS_OCSP_TRANSPORT_ERROR) && policy.allowBypassCrl(cert, ret))
					ret = DsSystem.CVS_VALID;
				if (ret != DsSystem.CVS_VALID)
					return ret;
				// The issuer becomes the certificate of the next depth.
				cert = issuer;
			}
		} catch (CertificateException e) {
			// A certificate that cannot be parsed anywhere on the path reports the whole path as
			// broken.
			return DsSystem.CVS_BROKEN;
		}
		// Reached only when MAX_PATH_DEPTH steps pass without a trusted certificate.
		return DsSystem.CVS_UNKNOWN_CA;
	}

	/**
	 * Revocation by the distribution points' CRLs and the OCSP responder the certificate names.
	 */
	int checkOnline(Certificate cert, Certificate issuer, int depth, long time, CertificateValidationPolicy policy)
			throws CertificateException {
		// OCSP is possible only when the cache allows it and the certificate names a first
		// responder.
		boolean ocsp = cache.isOcspSupport() && cert.getOCSPResponder(0) != null;
		int ret = DsSystem.CVS_UNKNOWN_CRL;
		// In preferred mode any OCSP answer other than a transport error is final, revoked or not.
		if (ocsp && preferOcsp) {
			ret = checkOcsp(cert, issuer, depth, time, policy);
			if (ret != DsSystem.CVS_OCSP_TRANSPORT_ERROR)
				return ret;
		}
		int crlRet = DsSystem.CVS_UNKNOWN_CRL;
		// Distribution points are tried in order until one yields a result other than
		// CVS_UNKNOWN_CRL; an empty URI ends the list, and a point the cache has no CRL for is
		// skipped.
		for (int n = 0; crlRet == DsSystem.CVS_UNKNOWN_CRL; n++) {
			String uri = cert.getCRLDistributionPointUri(n);
			if (uri.equals(""))
				break;
			CertRevocationList crl = cache.getCrl(uri).first;
			if (crl == null)
				continue;
			// The CRL must be current now, while revocation is judged at the validated time; a CRL
			// of another issuer gives CVS_UNKNOWN_CRL, so the loop goes on.
			crlRet = checkCrl(crl, cert, issuer, depth, time, System.currentTimeMillis(), policy);
			// Only a CRL that gave an answer is cached as temporarily valid until its next update;
			// a broken, stale, foreign or filtered one is marked untrusted.
			boolean usable = crlRet == DsSystem.CVS_VALID || crlRet == DsSystem.CVS_REVOKED;
			cache.setCrlStatus(uri, usable ? CertificateValidatorCache.CCHS_TMPVALID : CertificateValidatorCache.CCHS_UNTRUSTED,
					usable ? crl.getNextUpdate() : 0);
		}
		// OCSP as a fallback is asked only when no distribution point gave an answer.
		if (crlRet == DsSystem.CVS_UNKNOWN_CRL && ocsp && !preferOcsp)
			return checkOcsp(cert, issuer, depth, time, policy);
		// when OCSP was preferred and not reached, its error stands unless a CRL was found
		return (crlRet == DsSystem.CVS_UNKNOWN_CRL && ret != DsSystem.CVS_UNKNOWN_CRL) ? ret : crlRet;
	}

	int checkOcsp(Certificate cert, Certificate issuer, int depth, long time, CertificateValidationPolicy policy)
			throws CertificateException {
		OcspRequest req;
		try {
			// The request is built with the digest OID the policy chooses for this certificate; an
			// unsupported digest gives CVS_ALG_NOT_SUPPORTED.
			req = new OcspRequest(policy.getOcspDigestOid(cert), factory, cert, issuer);
		} catch (DsAlgorithmException e) {
			return DsSystem.CVS_ALG_NOT_SUPPORTED;
		}
		// The cache sends the request to the first responder; null means no answer was received.
		byte[] data = cache.getOcsp(cert.getOCSPResponder(0), req.getEncoded());
		if (data == null)
			return DsSystem.CVS_OCSP_TRANSPORT_ERROR;
		try {
			OcspResponse resp = new OcspResponse(data);
			// A responder status other than OK, or any parse failure, counts as a broken answer.
			if (resp.getResponseStatus() != OcspResponse.OCS_OK)
				return DsSystem.CVS_OCSP_BROKEN;
			return checkOcspResponse(resp, cert, issuer, depth, time, true, policy);
		} catch (DsException e) {
			return DsSystem.CVS_OCSP_BROKEN;
		}
	}

	/**
	 * @param online the answer was just asked for: its time must be near now; else it must not
	 *               be older than the validated time
	 */
	int checkOcspResponse(OcspResponse resp, Certificate cert, Certificate issuer, int depth, long time, boolean online,
			CertificateValidationPolicy policy) throws DsException {
		// The responder certificate is searched through the cache's certificate finder.
		Certificate signer = resp.verifySignature(factory, cache.getCertificateFinder(), null);
		if (signer == null)
			return (resp.getVerificationStatus() == OcspResponse.OCS_UNKNOWN) ? DsSystem.CVS_OCSP_CERT_ERROR
					: DsSystem.CVS_OCSP_BROKEN;
		long produced = resp.getResponseTime();
		// the CA itself, or a responder it certified for OCSP signing (RFC 6960, 4.2.2.2)
		if (!signer.isEqualTo(issuer) && (!issuer.isSignerOf(signer) || !signer.isEkuPresent(OCSP_SIGNING)
				|| !signer.isValidAtTime(produced) || verify(signer.getEncoded(), issuer, DsSystem.CVS_BROKEN) != DsSystem.CVS_VALID))
			return DsSystem.CVS_OCSP_CERT_CA_ERROR;
		// The policy filter sees the answer only after its signer is accepted.
		int ret = policy.filterOcsp(resp, depth);
		if (ret != 0)
			return ret;
		// The tolerance is configured in seconds: with 300 it is 300000 ms, so an online answer
		// produced six minutes away from now is rejected, and an offline one is accepted back to
		// five minutes before the validated time.
		long tolerance = policy.getOcspTimeTolerance() * 1000L;
		if (online ? Math.abs(produced - System.currentTimeMillis()) > tolerance : produced < time - tolerance)
			return DsSystem.CVS_OCSP_DIFFERENT_TIME;
		// A revocation later than the validated time does not count: revoked at T plus one hour
		// and checked at T gives CVS_VALID.
		Three<Integer, Integer, Long> st = resp.getCertificateStatus(cert, null, factory);
		if (st.first == OcspResponse.OCS_REVOKED)
			return (st.third <= time) ? DsSystem.CVS_REVOKED : DsSystem.CVS_VALID;
		if (st.first == OcspResponse.OCS_OK)
			return DsSystem.CVS_VALID;
		return (st.first == OcspResponse.OCS_UNKNOWN) ? DsSystem.CVS_OCSP_CERT_ERROR : DsSystem.CVS_OCSP_BROKEN;
	}

	/**
	 * @param now the time the CRL must still be current at
	 */
	int checkCrl(CertRevocationList crl, Certificate cert, Certificate issuer, int depth, long time, long now,
			CertificateValidationPolicy policy) throws CertificateException {
		// Issuer names are compared byte for byte; a mismatch tells callers to look for another
		// CRL, not that this one is bad.
		if (!Arrays.equals(crl.getIssuerDN(), cert.getIssuerDN()))
			return DsSystem.CVS_UNKNOWN_CRL;
		// The CRL's signature is checked with the issuer's key, giving CVS_CRL_BROKEN on failure.
		int ret = verify(crl.getEncoded(), issuer, DsSystem.CVS_CRL_BROKEN);
		if (ret != DsSystem.CVS_VALID)
			return ret;
		ret = policy.filterCrl(crl, depth);
		if (ret != 0)
			return ret;
		// A zero next update means none is given, and such a CRL never goes stale; otherwise it
		// must not have expired by now.
		if (crl.getNextUpdate() != 0 && crl.getNextUpdate() < now)
			return DsSystem.CVS_CRL_NOT_EFFECTIVE;
		// A revocation after the validated time leaves the certificate valid for that time.
		Long revoked = crl.getRevocationTime(cert.getSerial());
		return (revoked != null && revoked <= time) ? DsSystem.CVS_REVOKED : DsSystem.CVS_VALID;
	}

	/**
	 * Revocation from the depth-th CrlOcspRef: CRLs first, then OCSP answers, each taken from the
	 * values or from the cache by its reference.
	 */
	int checkOffline(Certificate cert, Certificate issuer, int depth, long time, CertificateValidationPolicy policy,
			byte[] revRefs, byte[] revValues) throws CertificateException {
		// The depth-th element of the revocation references belongs to the certificate at that
		// depth; fewer elements than depths give CVS_UNKNOWN_CRL.
		DerSearchRec entry = Ddec.DerFindFirstElement(revRefs, "S");
		for (int n = 0; n < depth && entry != null; n++)
			entry = Ddec.DerFindNextElement(entry);
		if (entry == null)
			return DsSystem.CVS_UNKNOWN_CRL;
		byte[] ref = entry.der.Copy(entry.size);
		// The first CRL reference that resolves to a value or a cached CRL decides; references
		// with neither are skipped.
		for (DerSearchRec s = Ddec.DerFindFirstElement(ref, "SE0SS"); s != null; s = Ddec.DerFindNextElement(s)) {
			byte[] hash = Ddec.TryGetElementBuf(s.der, "Sx");
			byte[] value = findValue(revValues, "SE0S", hash);
			// Values are matched by the hash in the reference; the cache is asked by that hash and
			// the issuer name.
			CertRevocationList crl = (value != null) ? new CertRevocationList(value) : cache.getCrlByRef(hash, cert.getIssuerDN());
			// Offline, the CRL must be current at the validated time itself, so time is also
			// passed as now.
			if (crl != null)
				return checkCrl(crl, cert, issuer, depth, time, time, policy);
		}
		// OCSP references are tried only when no CRL reference resolved.
		for (DerSearchRec s = Ddec.DerFindFirstElement(ref, "Soe0E1SS"); s != null; s = Ddec.DerFindNextElement(s)) {
			byte[] id = s.der.Copy(s.size);
			byte[] value = findValue(revValues, "Soe0E1S", Ddec.TryGetElementBuf(id, "Ssx"));
			try {
				// A stored value is parsed with the second constructor argument set; without one
				// the cache is asked by the whole reference.
				OcspResponse resp = (value != null) ? new OcspResponse(value, true) : cache.getOcspByRef(id);
				// Stored answers are checked with online false, so only their age against the
				// validated time counts.
				if (resp != null)
					return checkOcspResponse(resp, cert, issuer, depth, time, false, policy);
			} catch (DsException e) {
				return DsSystem.CVS_OCSP_BROKEN;
			}
		}
		// Neither kind of reference resolved.
		return DsSystem.CVS_UNKNOWN_CRL;
	}

	/**
	 * Whether data has the hash an OtherHash (RFC 5126) gives: bare SHA-1 octets, or a SEQUENCE of
	 * the algorithm and the hash.
	 */
	boolean hashMatches(byte[] otherHash, byte[] data) {
		// A null or too short hash never matches.
		if (otherHash == null || otherHash.length < 2)
			return false;
		// A leading OCTET STRING tag marks the bare SHA-1 form; anything else is read as the
		// algorithm SEQUENCE.
		boolean sha1 = otherHash[0] == 0x04;
		String oid = sha1 ? "1.3.14.3.2.26" : Ddec.TryGetElementOid(otherHash, "SSD");
		MessageDigestAlg alg = (oid == null) ? null : factory.getDigestAlg(oid, null, null);
		// An unknown or unsupported digest algorithm leaves the reference unmatched.
		if (alg == null)
			return false;
		alg.update(data);
		// The digest of the whole encoding is compared with the hash octets taken from whichever
		// form was found.
		return Arrays.equals(alg.getDigest(), Ddec.TryGetElementBuf(otherHash, sha1 ? "Q" : "SsQ"));
	}

	/**
	 * @return the element at path of values whose hash otherHash gives, or null
	 */
	byte[] findValue(byte[] values, String path, byte[] otherHash) {
		// Elements are tried in order, and the first match wins.
		for (DerSearchRec s = Ddec.DerFindFirstElement(values, path); s != null; s = Ddec.DerFindNextElement(s)) {
			byte[] value = s.der.Copy(s.size);
			if (hashMatches(otherHash, value))
				return value;
		}
		return null;
	}

	boolean isReferenced(byte[] certRefs, Certificate cert) {
		// The issuer's full encoding is hashed against each reference's hash.
		for (DerSearchRec s = Ddec.DerFindFirstElement(certRefs, "S"); s != null; s = Ddec.DerFindNextElement(s))
			if (hashMatches(Ddec.TryGetElementBuf(s.der, "Sx"), cert.getEncoded()))
				return true;
		return false;
	}

	/**
	 * Checks the signature of a signed object (certificate or CRL: SEQUENCE of the signed data, the
	 * algorithm and the signature) with the key of signer.
	 */
	int verify(byte[] signed, Certificate signer, int brokenCode) {
		// The algorithm OID and parameters come from the object's own signature algorithm field;
		// the key comes from signer.
		MessageVerifierAlg alg = factory.getVerifierAlg(null, null, Ddec.TryGetElementOid(signed, "SsSD"),
				Ddec.TryGetElementBuf(signed, "SsSdx"), signer);
		// An algorithm the factory cannot build gives CVS_ALG_NOT_SUPPORTED, whatever brokenCode
		// is.
		if (alg == null)
			return DsSystem.CVS_ALG_NOT_SUPPORTED;
		// Only the signed data element is hashed, in its encoded form.
		alg.update(Ddec.TryGetElementBuf(signed, "Ss"));
		// brokenCode lets callers tell certificate signatures (CVS_BROKEN) from CRL ones
		// (CVS_CRL_BROKEN).
		return alg.verify(Ddec.TryGetElementBuf(signed, "SssG")) ? DsSystem.CVS_VALID : brokenCode;
	}

	static boolean hasPolicy(Certificate cert, String oid) {
		// Each element of the extension's sequence is matched by its first OID.
		byte[] policies = cert.getExtension("2.5.29.32").first;
		for (DerSearchRec s = Ddec.DerFindFirstElement(policies, "S"); s != null; s = Ddec.DerFindNextElement(s))
			if (oid.equals(Ddec.TryGetElementOid(s.der, "SD")))
				return true;
		return false;
	}

	/**
	 * In a critical QC statements extension every statement must be one the policy accepts (RFC
	 * 3739, 3.2.6).
	 */
	static boolean qcStatementsAccepted(Certificate cert, CertificateValidationPolicy policy) {
		Two<byte[], Boolean> ext = cert.getExtension("1.3.6.1.5.5.7.1.3");
		// An absent or non-critical extension never rejects the certificate.
		if (ext.first == null || !ext.second)
			return true;
		// Each statement's identifier is looked up in the policy's acceptable list.
		for (DerSearchRec s = Ddec.DerFindFirstElement(ext.first, "S"); s != null; s = Ddec.DerFindNextElement(s))
			if (!Ddec.DerIsOidInCsvList(Ddec.TryGetElementBuf(s.der, "Sd"), policy.getAcceptablePolicy()))
				return false;
		return true;
	}
}
