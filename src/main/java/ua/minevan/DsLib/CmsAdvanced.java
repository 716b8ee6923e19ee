package ua.minevan.DsLib;

import java.io.IOException;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.Certificates.CertificatePathValidator;
import ua.minevan.DsLib.Certificates.CertificateValidationPolicy;
import ua.minevan.DsLib.Certificates.CertificateValidatorCache;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Three;
import ua.minevan.DsLib.Utils.Two;

/** Расширение класса {@link CmsSigned} для поддержки расширенных операций с подписью: </br>
 * - получение и проверка штампов времени; </br>
 * - преобразование в форматы CAdES-C и CAdES-X; </br>
 * - включение политики подписи; </br>
 * - опция включения времени подписания.
 */
public class CmsAdvanced extends CmsSigned {

	byte[] encodedSgPolicy;
	protected String timestampUri;
	boolean attachSigningTime = false;
	protected UriTransport timestampTransport = null;
	protected boolean wantTspCert = true;
	protected boolean addESSsgCertDNSN = true;
	protected boolean convertingTsu = true;
	protected boolean tsuValidationSelftimed = false;
	protected boolean preferOcspCAdES = false;
	CryptoAlgorithmFactory advAlgs;

	/**
	 * @param detached
	 * @param advAlgs
	 */
	public CmsAdvanced(boolean detached, CryptoAlgorithmFactory advAlgs) {
		super(!detached);
		this.advAlgs = advAlgs;
	}

	/**
	 * @param encoded
	 * @param advAlgs
	 * @throws DsDataCorruptedException
	 * @throws CertificateException
	 */
	public CmsAdvanced(byte[] encoded, CryptoAlgorithmFactory advAlgs)
			throws DsDataCorruptedException, CertificateException {
		super(encoded);
		this.advAlgs = advAlgs;
	}

	/** Добавление штампа времени на подпись подписчика.
	 * @param subject
	 * @return время генерации штампа
	 * @throws DsInvalidOperationException
	 * @throws IOException
	 */
	protected long addSignatureTimeStamp(SignerInfo subject) throws DsInvalidOperationException, DsAlgorithmException, DsDataCorruptedException, DsTspException, IOException {
		int status;
		if (timestampTransport == null)
			throw new DsInvalidOperationException();
		TimeStampRequest req = new TimeStampRequest(subject.getDigestOid(), subject.getDigestParams(), advAlgs);
		req.reqCertificate(wantTspCert);
		// The request hashes the signature value, not the content, so the stamp proves the
		// signature existed at the stamped time.
		req.update(subject.getSignature());
		byte[] encReq = req.getEncoded();
		byte[] encStamp = timestampTransport.post(timestampUri, encReq,
				"application/timestamp-query", null);
		TimeStampResponse stamp = new TimeStampResponse(encStamp);
		if ((status = stamp.getStatus()) != 0)
			throw new DsTspException(status);
		// A response that does not match this request is rejected before anything is attached to
		// the signer.
		if (!stamp.compareWithRequest(encReq))
			throw new DsTspException(2);
		long timestampTime = stamp.getGenerationTime();
		byte[] encCms = stamp.getCms();
		// The token is added unsigned, because the signature it covers is already computed.
		subject.addUnsignedAttribute("1.2.840.113549.1.9.16.2.14", encCms, encCms.length);
		return timestampTime;
	}

	@Override
	public SignerInfo addSigner(byte[] cert, PrivateKey subjKey) throws CertificateException {
		SignerInfo si = super.addSigner(cert, subjKey);
		// The signer's certificate also goes into the certificate set, so later path building
		// through CertstoreCms(this) can find it in this CMS.
		addCertificate(cert);
		return si;
	}

	/** Добавление подписанного атрибута с идентификатором сертификата подписчика:
	 * для SHA-1 - signingCertificate, для остальных алгоритмов хэширования - signingCertificateV2.
	 * @param subject
	 * @throws DsAlgorithmException
	 * @throws CertificateException
	 * @throws DsInvalidParamException
	 * @throws DsInvalidOperationException
	 */
	void addSigningCertificateId(SignerInfo subject) throws DsAlgorithmException, CertificateException, DsInvalidParamException, DsInvalidOperationException {
		String oid = subject.getDigestOid();
		// The attribute OID chosen at the end depends on this flag. SHA-1 gives
		// signingCertificate, and every other digest gives signingCertificateV2.
		boolean ver2 = !(oid.equals("1.3.14.3.2.26"));

		byte[] certEnc = subject.getCertificate().getEncoded();
		// The certificate is hashed with the signer's own digest algorithm, so the hash and the
		// algorithm written beside it agree.
		MessageDigestAlg alg = advAlgs.getDigestAlg(oid, null, null);
		if (alg == null)
			throw new DsAlgorithmException();
		alg.update(certEnc);
		byte[] certHash = alg.getDigest();

		// This builds the nesting SigningCertificate / certs SEQUENCE OF / ESSCertID. The hash
		// algorithm identifier is written only for the V2 form. With SHA-1 it is implied and must
		// be left out.
		DerEncoder signer = new DerEncoder();
		signer.SeqBegin();
			signer.SeqBegin();
			signer.SeqBegin();
			if (ver2) {
				signer.SeqBegin();
				signer.addOid(subject.privateKey.getDigestOid());
				if (subject.getDigestParams() != null)
					signer.addDerParams(subject.privateKey.getDigestParams());
				signer.SeqEnd();
			}
			signer.addOctets(certHash);

			if (addESSsgCertDNSN) {
				signer.SeqBegin();
				signer.SeqBegin();
				// Tag 0xA4 is the directoryName choice of GeneralName. It wraps the issuer DN
				// inside the issuerSerial GeneralNames.
				signer.SpecificBegin((byte) 0xA4);

				signer.addObject(subject.getCertificate().getIssuerDN());
				signer.SpecificEnd();
				signer.SeqEnd();
				signer.addObject(subject.getCertificate().getSerial());
				signer.SeqEnd();
			}
			signer.SeqEnd();
			signer.SeqEnd();
		signer.SeqEnd();
		subject.addSignedAttribute(((ver2) ? "1.2.840.113549.1.9.16.2.47" : "1.2.840.113549.1.9.16.2.12"),
				signer.getEncoded(), signer.getSize());
	}

	@Override
	protected void afterSigning(CmsSigned.CmsSignerInfo signInfo) throws DsInvalidOperationException, DsTspException, DsDataCorruptedException, DsAlgorithmException, IOException {
		SignerInfo subject = signInfo.info;
		// With no transport set, signing gives no timestamp and does not fail. The stamping time
		// returned here is not cached in timestampTm.
		if (timestampTransport != null)
			this.addSignatureTimeStamp(subject);
	}

	@Override
	protected int afterVerificationSuccess(CmsSigned.CmsSignerInfo signInfo) throws DsInvalidParamException {
		boolean isCertPresent;
		SignerInfo si = signInfo.info;
		isCertPresent = si.isSignedAttributePresent("1.2.840.113549.1.9.16.2.47");
		isCertPresent = isCertPresent || si.isSignedAttributePresent("1.2.840.113549.1.9.16.2.12");
		// Signatures without either signing-certificate attribute get a failure code here, and the
		// base checks never run for them.
		if (!isCertPresent)	{
			/* signing-certificate attribute is missing */
			return 6;
		} else {
			return super.afterVerificationSuccess(signInfo);
		}
	}

	@Override
	protected void beforeSigning(CmsSigned.CmsSignerInfo signInfo) throws DsInvalidParamException, DsInvalidOperationException, DsAlgorithmException, CertificateException {
		SignerInfo subject = signInfo.info;
		addSigningCertificateId(subject);
		// Signed attributes are added here because they must be in place before the signature is
		// computed. Anything added after signing would break the signature.
		if (encodedSgPolicy != null)
			subject.addSignedAttribute("1.2.840.113549.1.9.16.2.15", encodedSgPolicy, encodedSgPolicy.length);
		if (attachSigningTime) {
			DerEncoder timeCoder = new DerEncoder();
			timeCoder.addTime(System.currentTimeMillis());
			subject.addSignedAttribute("1.2.840.113549.1.9.5", timeCoder.getEncoded(), timeCoder.getSize());
		}
	}

	/** Преобразование всех подписей в CAdES-C (или в CAdES-X, если wantCadesX).
	 * Каждый подписчик должен иметь сертификат и штамп времени.
	 * @param cache
	 * @param policy
	 * @param wantCadesX добавлять также значения сертификатов и СОС/OCSP
	 * @throws DsException
	 * @throws IOException
	 */
	void convertToCAdEStp(CertificateValidatorCache cache, CertificateValidationPolicy policy, boolean wantCadesX)
			throws DsException, IOException {
		SignerInfo signedBy;
		ensureSigned();
		// All signers are checked for a certificate and a timestamp before any attribute is
		// written. A missing prerequisite on the last signer therefore fails before the earlier
		// signers are changed.
		for (int i = 0; i < this.getSignerCount(); i++) {
			signedBy = this.getSigner(i);
			if (signedBy.getCertificate() == null)		/* minimal prerequisite */
				throw new DsInvalidOperationException();
			if (!signedBy.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14"))
				throw new DsInvalidOperationException();/* timestamp must be present */
		}
		CertificatePathValidator validator = new CertificatePathValidator(advAlgs, cache, preferOcspCAdES);
		CollectReferencePolicy bindingPolicy = new CollectReferencePolicy(policy, advAlgs);
		CertstoreCms sdata;

		for (int i = 0; i < this.getSignerCount(); i++) {
			signedBy = this.getSigner(i);
			boolean res;
			int ret;
			long timestampTime;
			byte[] encCertsV2;
			byte[] encCmsCrls;
			// The TSU path is validated through bindingPolicy, so the TSU chain, CRLs and OCSP
			// responses are collected as a side effect.
			Three<Boolean, Long, Integer> process = validateTimeStamp(i, cache, bindingPolicy);
			res = process.first;
			timestampTime = process.second;
			if (!res)
				throw new DsDataCorruptedException();
			if (convertingTsu) {
				byte[] encoded = signedBy.getUnsignedAttribute("1.2.840.113549.1.9.16.2.14");
				CmsSigned ts = new CmsSigned(encoded);
				SignerInfo scert = ts.getSigner(0);
				// The token's certificate set is cut down to the TSU certificate alone.
				// bindingPolicy.certs[0] holds that certificate because validateTimeStamp just
				// built the TSU path through bindingPolicy, and filterCert stores the depth-0
				// certificate.
				ts.removeCertificates();	/* keep only the TSU certificate collected by bindingPolicy */
				ts.addCertificate(bindingPolicy.certs[0].getEncoded());
				byte[] encCms;
				/* id-aa-ets-certificateRefs */
				encCertsV2 = bindingPolicy.getEncodedCertsC(scert.getDigestOid());
				scert.setUnsignedAttribute("1.2.840.113549.1.9.16.2.21", encCertsV2, encCertsV2.length);
				/* id-aa-ets-revocationRefs */
				encCms = bindingPolicy.getEncodedCrlsC(scert.getDigestOid());
				scert.setUnsignedAttribute("1.2.840.113549.1.9.16.2.22", encCms, encCms.length);
				if (wantCadesX) {
					/* id-aa-ets-certValues */
					encCertsV2 = bindingPolicy.getEncodedCertsX();
					scert.setUnsignedAttribute("1.2.840.113549.1.9.16.2.23", encCertsV2, encCertsV2.length);
					/* id-aa-ets-revocationValues */
					encCms = bindingPolicy.getEncodedCrlsX();
					scert.setUnsignedAttribute("1.2.840.113549.1.9.16.2.24", encCms, encCms.length);
				}
				encoded = ts.getEncoded();
				signedBy.setUnsignedAttribute("1.2.840.113549.1.9.16.2.14", encoded, encoded.length);
			}

			// The signer's path is validated at the timestamp time, not at the current time.
			sdata = new CertstoreCms(this);
			ret = validator.validate(signedBy.getCertificate(), "any", timestampTime, bindingPolicy, sdata);

			if (ret != 0)
				throw new DsDataCorruptedException();

			encCertsV2 = bindingPolicy.getEncodedCertsC(signedBy.getDigestOid());
			signedBy.setUnsignedAttribute("1.2.840.113549.1.9.16.2.21", encCertsV2, encCertsV2.length);
			encCmsCrls = bindingPolicy.getEncodedCrlsC(signedBy.getDigestOid());
			signedBy.setUnsignedAttribute("1.2.840.113549.1.9.16.2.22", encCmsCrls, encCmsCrls.length);
			if (wantCadesX) {
				encCertsV2 = bindingPolicy.getEncodedCertsX();
				signedBy.setUnsignedAttribute("1.2.840.113549.1.9.16.2.23", encCertsV2, encCertsV2.length);
				encCmsCrls = bindingPolicy.getEncodedCrlsX();
				signedBy.setUnsignedAttribute("1.2.840.113549.1.9.16.2.24", encCmsCrls, encCmsCrls.length);
			}
		}
		// This must come after the loop, because each validate call reads the intermediate
		// certificates from this CMS through CertstoreCms. Afterwards the certificate set holds
		// only each signer's own certificate. The rest of each chain stays only as references in
		// the signer attributes, and also as values when wantCadesX is set.
		removeCertificates();
		for (int i = 0; i < this.getSignerCount(); i++)
			addCertificate(this.getSigner(i).getCertificate().getEncoded());
	}

	/** Проверка наличия штампа времени для каждого подписчика и добавление этого штампа в случае его отсутствия.
	 * @throws DsException, IOException
	 */
	public void ensureTimeStamped() throws DsException, IOException {
		ensureSigned();
		for (int i = 0; i < getSignerCount(); i++) {
			SignerInfo signedBy = getSigner(i);
			if (!signedBy.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14"))
				addSignatureTimeStamp(signedBy);
		}
	}

	/** Преобразование подписи в CAdES-C.
	 * @param cache
	 * @param cvp политика валидации
	 * @throws DsException
	 * @throws IOException
	 */
	public void convertToCAdES_C(CertificateValidatorCache cache, CertificateValidationPolicy cvp) throws DsException, IOException {
		convertToCAdEStp(cache, cvp, false);
	}

	/** Преобразование подписи в CAdES-X.
	 * @param cache
	 * @param cvp политика валидации
	 * @throws DsException
	 * @throws IOException
	 */
	public void convertToCAdES_X(CertificateValidatorCache cache, CertificateValidationPolicy cvp) throws DsException, IOException {
		convertToCAdEStp(cache, cvp, true);
	}

	/**
	 * @param idx signer number
	 * @return the signature policy attribute of the signer, or null if it is absent. see also: setSignaturePolicy(...)
	 * @throws DsInvalidParamException
	 * @throws DsDataNotFoundException if the signer does not exist */
	public byte[] getSignaturePolicy(int idx) throws DsDataNotFoundException, DsInvalidParamException {
		SignerInfo sd;
		sd = getSigner(idx);
		if (sd == null)
			throw new DsDataNotFoundException();
		if (sd.isSignedAttributePresent("1.2.840.113549.1.9.16.2.15"))
			return sd.getSignedAttribute("1.2.840.113549.1.9.16.2.15");
		else
			return null;
	}

	public long getStampingTime(int idx) throws DsDataNotFoundException, DsInvalidOperationException {
		SignerInfo signerInfo;
		if ((signerInfo = getSigner(idx)) == null)
			throw new DsDataNotFoundException();
		// The signer list itself holds the cached time. A value of 0 means no timestamp has yet
		// been verified or cached for this signer.
		long ret = signers.get(idx).timestampTm;
		if (ret == 0)
			throw new DsInvalidOperationException();
		return ret;
	}

	/**
	 * @param value true to attach the signing-time attribute when signing */
	public void mustAttachSigningTime(boolean value) {
		attachSigningTime = value;
	}

	/** Предпочтение OCSP при построении цепочки для CAdES-C/X.
	 * Default is false.
	 * @param value
	 */
	public void setPreferOcspCAdES(boolean value) {
		preferOcspCAdES = value;
	}

	/**
	 * @param value закодированная политика подписи, добавляемая как подписанный атрибут */
	public void setSignaturePolicy(byte[] value) {
		encodedSgPolicy = value;
	}

	/**
	 * @param signPolicyOid идентификатор политики
	 * @param cpsUri URI политики */
	public void setSignaturePolicyUri(String signPolicyOid, String cpsUri) {
		SignaturePolicy sp = new SignaturePolicy(signPolicyOid, cpsUri);
		setSignaturePolicy(sp.getEncoded());
	}

	/** Задание транспорта и адреса сервиса штампов времени (TSA).
	 * @param tr транспорт
	 * @param address адрес сервиса; если null, ранее заданный адрес сохраняется
	 */
	public void setSignatureTimeStampServer(UriTransport tr, String address) {
		timestampTransport = tr;
		// A null address keeps the URI set earlier. A null transport turns off stamping in
		// afterSigning and makes addSignatureTimeStamp throw.
		if (address != null)
			timestampUri = address;
	}

	/**
	 * @param needTrustChain проверять сертификат TSU на момент штампа времени
	 */
	public void setTimeStampModeAsSelftimed(boolean needTrustChain) {
		tsuValidationSelftimed = needTrustChain;
	}

	/** Проверка всех подписей на момент штампа времени.
	 * @param timestampRequired если false и штамп отсутствует, то используется текущее время
	 * @param usage ожидаемое назначение
	 * @param cache
	 * @param cvp политика валидации
	 * @return пару значений
	 * <br> first (boolean): результат проверки;
	 * <br> second (int): код результата
	 * @throws DsException
	 * @throws DsDataNotFoundException если нет подписчиков
	 */
	public Two<Boolean, Integer> validateAllAtStampingTime(boolean timestampRequired, String usage, CertificateValidatorCache cache, CertificateValidationPolicy cvp) throws DsException {
		if (getSignerCount() < 1)
			throw new DsDataNotFoundException();
		int ret = 0;
		boolean res = false;
		for (int idx = 0; idx < getSignerCount(); idx++) {
			Two<Boolean, Integer> par = validateSignerAtStampingTime(idx, timestampRequired, usage, cache, cvp);
			res = par.first;
			// The code from the last signer checked is returned. Checking stops at the first
			// failure.
			ret = par.second;
			if (!res)
				return new Two<>(false, ret);
		}
		return new Two<>(true, ret);
	}

	/** Проверка всех подписей в формате CAdES-C.
	 * @param usage ожидаемое назначение
	 * @param cache
	 * @param cvp политика валидации
	 * @return пару: результат проверки и код результата
	 * @throws DsException
	 */
	public Two<Boolean, Integer> validateAllCAdES_C(String usage, CertificateValidatorCache cache, CertificateValidationPolicy cvp) throws DsException {
		if (getSignerCount() < 1)
			throw new DsDataNotFoundException();
		int ret = 0;
		for (int idx = 0; idx < getSignerCount(); idx++) {
			Two<Boolean, Integer> par = validateSignerCAdES_C(idx, usage, cache, cvp);
			if (!par.first)
				return par;
			ret = par.second;
		}
		return new Two<>(true, ret);
	}

	/** Проверка сертификата по ссылкам и значениям CAdES-C/X из атрибутов подписчика
	 * @param subjectCertified
	 * @param cache
	 * @param subj
	 * @param usage
	 * @param cadesTime
	 * @param cvp
	 * @return код результата валидации сертификата
	 * @throws DsDataCorruptedException
	 * @throws DsDataNotFoundException
	 * @throws DsInvalidOperationException
	 * @throws CertificateException
	 * @throws DsAlgorithmException
	 * @throws DsInvalidParamException
	 */
	int validateCertCAdEStp(Certificate subjectCertified, CertificateValidatorCache cache,
			SignerInfo subj, String usage, long cadesTime, CertificateValidationPolicy cvp)
					throws DsDataCorruptedException, DsDataNotFoundException, DsInvalidOperationException, CertificateException, DsAlgorithmException, DsInvalidParamException {
		byte[] certsV2, certsV2_x = null, crlListCms, crlListCms_x = null;
		certsV2 = subj.getUnsignedAttribute("1.2.840.113549.1.9.16.2.21");
		crlListCms = subj.getUnsignedAttribute("1.2.840.113549.1.9.16.2.22");
		if (subj.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.23")) {
			certsV2_x = subj.getUnsignedAttribute("1.2.840.113549.1.9.16.2.23");
			crlListCms_x = subj.getUnsignedAttribute("1.2.840.113549.1.9.16.2.24");
		}
		CertificatePathValidator validator = new CertificatePathValidator(advAlgs, cache);
		int subjectCertCondition = validator.validateLong(subjectCertified,
				usage, cadesTime, cvp, certsV2, crlListCms, certsV2_x, crlListCms_x);
		return subjectCertCondition;
	}

	/** CAdES-C verification.
	 * @param idx signer number
	 * @param usage expected EKU (for the signer certificate)
	 * @param cache
	 * @param cvp
	 * @return pair of result and status code
	 * @throws DsException
	 */
	public Two<Boolean, Integer> validateSignerCAdES_C(int idx, String usage, CertificateValidatorCache cache, CertificateValidationPolicy cvp)
			throws DsException {
		SignerInfo subjSigner;
		Three<Certificate, Long, Integer> pair;
		Certificate trustedTsuCert;

		subjSigner = getSigner(idx);
		/* minimal pre-requisite */
		if (subjSigner == null)
			throw new DsDataNotFoundException();
		if (subjSigner.getCertificate() == null)
			throw new DsInvalidOperationException();
		if (!subjSigner.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14"))
			throw new DsDataNotFoundException();
		/* end */
		int ret;
		pair = verifyTimeStamp(idx, cache);
		Certificate tsuCert = pair.first;
		long tspTime = pair.second;
		ret = pair.third;
		if (tsuCert == null)
			return new Two<Boolean, Integer>(false, ret);
		CmsAdvanced tsCms = new CmsAdvanced(subjSigner.getUnsignedAttribute("1.2.840.113549.1.9.16.2.14"), advAlgs);
		SignerInfo signer = tsCms.getSigner(0);
		if (signer.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.21")) {
			// The TSU chain is checked from its own CAdES references when they are present. The
			// timestamp time is used only in self-timed mode; otherwise 0 is passed, the same as
			// in validateTimeStamp.
			ret = validateCertCAdEStp(tsuCert, cache, signer, "1.3.6.1.5.5.7.3.8", ((tsuValidationSelftimed) ? tspTime : 0), cvp);
			trustedTsuCert = ((ret == 0)) ? tsuCert : null;
		} else {
			ret = new CertificatePathValidator(advAlgs, cache).validate(tsuCert, "1.3.6.1.5.5.7.3.8", 0, cvp);
			trustedTsuCert = ((ret == 0)) ? tsuCert : null;
		}
		if (trustedTsuCert == null) {
			return new Two<Boolean, Integer>(false, ret);
		}
		// The stamping time is cached only after both the token and the TSU chain have passed.
		signers.get(idx).timestampTm = tspTime;
		ret = validateCertCAdEStp(subjSigner.getCertificate(), cache, subjSigner, usage, tspTime, cvp);
		return new Two<Boolean, Integer>((ret == 0), ret);
	}

	/** Проверка заданной по номеру подписи на момент штампа времени.
	 * @param idx номер подписи (номер подписчика)
	 * @param timestampRequired если false и штамп отсутствует, то используется текущее время
	 * @param usage ожидаемое назначение
	 * @param cache
	 * @param cvp политика валидации
	 * @return статус верификации
	 * @throws DsDataNotFoundException
	 * @throws DsException
	 */
	public Two<Boolean, Integer> validateSignerAtStampingTime(int idx, boolean timestampRequired, String usage, CertificateValidatorCache cache, CertificateValidationPolicy cvp)
			throws DsException {
		int vc;
		SignerInfo signer = getSigner(idx);
		if (signer == null)
			throw new DsDataNotFoundException();
		long timestampTm = signers.get(idx).timestampTm;
		// A value of 0 means no stamping time has been cached for this signer yet. A cached time
		// is reused without verifying the timestamp token again.
		if (timestampTm == 0) {
			if (signer.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14")) {
				Three<Boolean, Long, Integer> chk = validateTimeStamp(idx, cache, cvp);
				timestampTm = chk.second;
				vc = chk.third;
				if (!chk.first) {
					return new Two<Boolean, Integer>(false, vc);
				}
			} else {
				if (timestampRequired)						/* timestamp must be present */
					throw new DsDataNotFoundException();
				// With no timestamp, and none required, the chain is checked at the current time
				// instead.
				timestampTm = System.currentTimeMillis();
			}
		}
		CertificatePathValidator validator = new CertificatePathValidator(advAlgs, cache);
		CertstoreCms chain = new CertstoreCms(this);
		int ret = validator.validate(signer.getCertificate(), usage, timestampTm, cvp, chain);
		return new Two<Boolean, Integer>(ret == 0, ret);
	}

	/** Проверка штампа времени для заданной подписи и цепочки сертификата TSU.
	 * @throws DsException
	 */
	public Three<Boolean, Long, Integer> validateTimeStamp(int idx, CertificateValidatorCache cache, CertificateValidationPolicy cvp)
			throws DsException {
		Three<Certificate, Long, Integer> pair = verifyTimeStamp(idx, cache);
		Certificate tsuCert = pair.first;
		if (tsuCert == null)
			return new Three<Boolean, Long, Integer>(false, pair.second, pair.third);
		int ret = new CertificatePathValidator(advAlgs, cache).validate(tsuCert, "1.3.6.1.5.5.7.3.8", 0, cvp);
		if (ret != 0)
			return new Three<Boolean, Long, Integer>(false, pair.second, ret);
		// The stamping time is cached only when both the token signature and the TSU path have
		// passed.
		signers.get(idx).timestampTm = pair.second;
		return new Three<Boolean, Long, Integer>(true, pair.second, pair.third);
	}

	/**
	 * @throws CertificateException
	 * @throws DsAlgorithmException
	 * @throws DsDataNotFoundException
	 * @throws DsInvalidOperationException
	 * @throws DsInvalidParamException
	 * @throws DsDataCorruptedException */
	public void verifyBegin(CertificateFinder ca) throws DsDataCorruptedException, DsDataNotFoundException, DsInvalidParamException, DsInvalidOperationException, DsAlgorithmException, CertificateException {
		super.verifyBegin(advAlgs, ca);
	}

	/** Внутренняя процедура проверки штампа времени.
	 * @param idx
	 * @return сертификат TSU (или null при ошибке), время генерации штампа и код статуса
	 * @throws DsDataNotFoundException
	 * @throws DsException */
	protected Three<Certificate, Long, Integer> verifyTimeStamp(int idx, CertificateValidatorCache cache) throws DsException {
		boolean ok;
		SignerInfo sign, keySigner;
		TimeStampResponse stamp;
		if ((sign = getSigner(idx)) == null)
			throw new DsDataNotFoundException();
		if (!sign.isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14"))
			throw new DsDataNotFoundException();
		byte[] encodedTimeStamp = sign.getUnsignedAttribute("1.2.840.113549.1.9.16.2.14");
		stamp = new TimeStampResponse(encodedTimeStamp);
		// The token's message imprint is compared with the hash of this signer's signature value.
		// A token taken from another signature fails here.
		stamp.compareWithDocBegin(null, advAlgs);
		stamp.compareWithDocUpdate(sign.getSignature());
		if (!stamp.compareWithDocFinal())
			return new Three<Certificate, Long, Integer>(null, 0l, 5);

		CmsSigned cms = new CmsSigned(stamp.getCms());
		// verify the time-stamp token signature
		cms.verifyBegin(advAlgs, cache.getCertificateFinder());
		ok = cms.verifyAll();
		keySigner = cms.getSigner(0);
		if (!ok)
			return new Three<Certificate, Long, Integer>(null, 0l, keySigner.getVerificationStatus());
		Certificate theCert = keySigner.getCertificate(); // timestamp signer's certificate
		// A token whose signer certificate lacks the timestamping EKU is rejected even when its
		// signature is valid.
		if (!theCert.isEkuPresent("1.3.6.1.5.5.7.3.8"))
			return new Three<Certificate, Long, Integer>(null, 0l, DsSystem.CVS_VIOLATE_USAGE);
		else
			return new Three<Certificate, Long, Integer>(theCert.clone(), stamp.getGenerationTime(), 5);
	}

	/** Обертка политики валидации, собирающая сертификаты, СОС и ответы OCSP цепочки
	 * для формирования атрибутов CAdES-C/X.
	 */
	static class CollectReferencePolicy extends CertificateValidationPolicy {
		/**
		 * Chains deeper than 12 are collected only up to depth 11. Beyond that, filterCert,
		 * filterCrl and filterOcsp still pass data to the base policy, but nothing more is stored,
		 * so it is missing from the CAdES attributes.
		 */
		final byte MAX_PATH_DEPTH = 12;
		final byte MAX_CRLS = 4;
		CertificateValidationPolicy bp;
		CryptoAlgorithmFactory algs;

		/** Collected certificates */
		public Certificate[] certs = new Certificate[MAX_PATH_DEPTH];
		/** Collected CRLs [MAX_PATH_DEPTH][MAX_CRLS] */
		public CertRevocationList[][] crls = new CertRevocationList[MAX_PATH_DEPTH][];
		/** Collected OCSPs */
		public OcspResponse[] ocsps = new OcspResponse[MAX_PATH_DEPTH];

		/** Constructor of proxy policy
		 * @param baseCertificateValidationPolicy
		 * @param algs */
		public CollectReferencePolicy(CertificateValidationPolicy baseCertificateValidationPolicy, CryptoAlgorithmFactory algs) {
			this.bp = baseCertificateValidationPolicy;
			this.algs = algs;
			for (int i = 0; i < crls.length; i++)
				crls[i] = new CertRevocationList[MAX_CRLS];
		}

		/** Кодирование хэша: для SHA-1 - только значение хэша, для остальных алгоритмов - с идентификатором алгоритма
		 * @param dc
		 * @param mdo
		 */
		void encodeOtherHash(DerEncoder dc, MessageDigestAlg mdo) {
			byte[] hash;
			// The form of OtherHash depends on the algorithm. With SHA-1 only the bare hash octets
			// are written. Any other algorithm is written as a SEQUENCE of an AlgorithmIdentifier
			// and the hash, so a reader can tell which algorithm was used.
			hash = mdo.getDigest();
			if (mdo.getOid().equals("1.3.14.3.2.26"))
				dc.addOctets(hash);
			else {
				dc.SeqBegin();
				dc.SeqBegin();
				dc.addOid(mdo.getOid());
				dc.addDerParams(mdo.getParams());
				dc.SeqEnd();
				dc.addOctets(hash);
				dc.SeqEnd();
			}
		}

		@Override
		public int filterCert(Certificate cert, int depth) {
			// A path build starts at depth 0, so a new build clears everything collected before.
			// One collector can then serve the TSU path and each signer's path in turn, and
			// shorter later chains leave no stale entries behind.
			if (depth == 0) reset();
			if (depth < MAX_PATH_DEPTH) certs[depth] = cert.clone();
			return bp.filterCert(cert, depth);
		}

		@Override
		public int filterCrl(CertRevocationList crl, int depth) {
			if (depth < MAX_PATH_DEPTH) {
				// Each depth keeps at most MAX_CRLS (4) CRLs, filled in arrival order, and any
				// further CRLs are not stored. The encoders stop at the first null, so slots must
				// stay filled from index 0 with no gaps.
				for (int i = 0; i < MAX_CRLS; i++)
					if (crls[depth][i] == null) {
						crls[depth][i] = crl.clone();
						break;
					}
			}
			return bp.filterCrl(crl, depth);
		}

		@Override
		public int filterOcsp(OcspResponse ocspValue, int depth) {
			if (depth < MAX_PATH_DEPTH) ocsps[depth] = ocspValue.clone();
			return bp.filterOcsp(ocspValue, depth);
		}

		@Override
		public String getAcceptablePolicy() {
			return bp.getAcceptablePolicy();
		}

		/** Сборка ссылок на сертификаты для ets-certificateRefs (1.2.840.113549.1.9.16.2.21)
		 * @return закодированная последовательность ссылок на сертификаты (не включая первый)
		 * @throws DsAlgorithmException
		 */
		public byte[] getEncodedCertsC(String digestOid) throws DsAlgorithmException {
			byte[] ret, encoded;
			MessageDigestAlg alg = algs.getDigestAlg(digestOid, null, null);
			if (alg == null)
				throw new DsAlgorithmException();
			DerEncoder dc = new DerEncoder();
			dc.SeqBegin();
				// This starts at 1, so certs[0] is left out. That is the certificate the path was
				// built for, which the signing-certificate attribute or the timestamp token
				// already covers. The loop stops at the first empty slot.
				for (int i = 1; i < MAX_PATH_DEPTH && certs[i] != null; i++) {
					encoded = certs[i].getEncoded();
					dc.SeqBegin();						// SeqBegin ESS-CertID
						alg.update(encoded);
						encodeOtherHash(dc, alg);
					dc.SeqEnd();
				}
			dc.SeqEnd();
			ret = dc.getEncoded();

			return ret;
		}

		/** Сборка сертификатов для ets-certValues (1.2.840.113549.1.9.16.2.23)
		 * @return закодированная последовательность сертификатов (не включая первый)
		 */
		public byte[] getEncodedCertsX() {
			byte[] ret, encoded;
			DerEncoder dc = new DerEncoder();
			dc.SeqBegin();
			for (int i = 1; i < MAX_PATH_DEPTH && certs[i] != null; i++) {
				encoded = certs[i].getEncoded();
				dc.addObject(encoded);
			}
			dc.SeqEnd();
			ret = dc.getEncoded();

			return ret;
		}

		/** Сборка ссылок на СОС/OCSP для ets-revocationRefs (1.2.840.113549.1.9.16.2.22)
		 * @return закодированная последовательность CrlOcspRef
		 * @throws DsAlgorithmException
		 * @throws DsInvalidOperationException
		 * @throws DsDataCorruptedException
		 */
		public byte[] getEncodedCrlsC(String digestOid) throws DsAlgorithmException, DsDataCorruptedException, DsInvalidOperationException {
			byte[] ret, encoded;
			int i, j;
			MessageDigestAlg alg = algs.getDigestAlg(digestOid, null, null);
			if (alg == null)
				throw new DsAlgorithmException();
			DerEncoder dc = new DerEncoder();
			dc.SeqBegin();
			for (i = 0; i < MAX_PATH_DEPTH; i++) {
				dc.SeqBegin();
					if (crls[i][0] != null) {
						dc.SpecificBegin((byte) 0xA0);		// add the crls section
							dc.SeqBegin();
								dc.SeqBegin();		// begin crls stream
								for (j = 0; j < MAX_CRLS && crls[i][j] != null; j++) {
									encoded = crls[i][j].getEncoded();
									dc.SeqBegin();
										alg.update(encoded);
										encodeOtherHash(dc, alg);
									dc.SeqEnd();
								}
								dc.SeqEnd();		// end of crls stream
							dc.SeqEnd();
						dc.SpecificEnd();
					}
					if (ocsps[i] != null) {
						dc.SpecificBegin((byte) 0xA1);		// add the ocsp section
							dc.SeqBegin();
								dc.SeqBegin();
									dc.SeqBegin();
										encoded = ocsps[i].getOcspIdentifier();
										dc.addObject(encoded);
										alg.update(ocsps[i].getBasicOCSPResponse());
										encodeOtherHash(dc, alg);
									dc.SeqEnd();
								dc.SeqEnd();
							dc.SeqEnd();
						dc.SpecificEnd();
					}
				dc.SeqEnd();
				// The entry for a depth is written first, and the loop stops only after it. The
				// first depth with neither a CRL nor an OCSP response therefore adds one empty
				// CrlOcspRef. Example: data at depths 0 and 1 gives three elements, the last one
				// empty. If depth 0 has none, the result holds one empty element. Depths after a
				// gap are never written.
				if (!(crls[i][0] != null || ocsps[i] != null))
					break;
			}
			dc.SeqEnd();
			ret = dc.getEncoded();

			return ret;
		}

		/** Сборка СОС и ответов OCSP для ets-revocationValues (1.2.840.113549.1.9.16.2.24)
		 * @return закодированная структура RevocationValues
		 * @throws DsInvalidOperationException
		 */
		public byte[] getEncodedCrlsX() throws DsInvalidOperationException {
			byte[] ret;
			int i, j;
			boolean containsCrls = false, containsOcsps = false;
			DerEncoder dc = new DerEncoder();
			dc.SeqBegin();
			for (j = 0; j < MAX_PATH_DEPTH; j++) {
				if (crls[j][0] != null)
					containsCrls = true;
				if (ocsps[j] != null)
					containsOcsps = true;
			}
			if (containsCrls) {
				// Tag 0xA0 holds the CRL values and 0xA1 the OCSP values. A section is written
				// only when some depth holds data of that kind. With no data at all, the result is
				// an empty SEQUENCE.
				dc.SpecificBegin((byte) 0xA0);
				dc.SeqBegin();
				for (j = 0; j < MAX_PATH_DEPTH; j++)
					for (i = 0; i < MAX_CRLS && crls[j][i] != null; i++)
						dc.addObject(crls[j][i].getEncoded());

				dc.SeqEnd();
				dc.SpecificEnd();
			}
			if (containsOcsps) {
				dc.SpecificBegin((byte) 0xA1);
				dc.SeqBegin();
				for (j = 0; j < MAX_PATH_DEPTH; j++)
					if (ocsps[j] != null)
						dc.addObject(ocsps[j].getBasicOCSPResponse());
				dc.SeqEnd();
				dc.SpecificEnd();
			}
			dc.SeqEnd();
			ret = dc.getEncoded();
			return ret;
		}

		@Override
		public String getOcspDigestOid(Certificate cert) throws CertificateException {
			return bp.getOcspDigestOid(cert);
		}

		@Override
		public int getOcspTimeTolerance() {
			return bp.getOcspTimeTolerance();
		}

		@Override
		public String getSupportedExtension() {
			return bp.getSupportedExtension();
		}

		// clear arrays
		void reset() {
			for (int i = 0; i < MAX_PATH_DEPTH;i++) {
				certs[i] = null;
				ocsps[i] = null;
				for (int j = 0; j < MAX_CRLS; j++)
					crls[i][j] = null;
			}
		}
	}

}
