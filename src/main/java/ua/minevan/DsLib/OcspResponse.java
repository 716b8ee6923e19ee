/*
 * Parses DER-encoded OCSP responses, re-encodes them and answers queries on the basic response
 * they carry. Both public constructors store the basic response bytes in pBor and resp. Most query
 * methods require pBor to be non-null, read elements from it by Ddec path lookups, and turn lookup
 * failures into DsDataCorruptedException. A status query goes through getCertificateStatus, with
 * either a certificate or a request, to calcStatus, which matches serial and hash against the
 * response entry. verifySignature finds the signer among the embedded certificates, which are
 * cached lazily in additionalCerts, or through a CertificateFinder, checks the signature and
 * records the outcome in verificationStatus.
 */
package ua.minevan.DsLib;

import java.util.ArrayList;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.MessageVerifierAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Three;
import ua.minevan.DsLib.Utils.Two;

public class OcspResponse {

    /**
     * Basic response bytes that getEncoded wraps. They stay null for an error response parsed
     * without responseBytes.
     */
    protected byte[] resp = null;
    /**
     * Basic response that every query reads from. Null means the query methods throw
     * DsInvalidOperationException.
     */
    byte[] pBor = null;
    /**
     * Lazy cache of the certificates embedded in pBor, filled by getAdditionalCertificate on first
     * use.
     */
    ArrayList<Certificate> additionalCerts = new ArrayList<>();
    /**
     * Outcome of verifySignature, using the status constants plus 5 for a signature that fails to
     * verify.
     */
    protected int verificationStatus;
    protected int responseStatus;
    /**
     * These codes are shared by calcStatus results, verificationStatus and the initial
     * responseStatus, so changing a value changes all three meanings.
     */
    public static final int OCS_NOTINRESP = -1;
    public static final int OCS_OK = 0;
    public static final int OCS_REVOKED = 1;
    public static final int OCS_UNKNOWN = 2;

    /**
     * Used only by clone. It leaves responseStatus at 0 and verificationStatus at 1.
     */
    protected OcspResponse() {
        verificationStatus = 1;
    }


    public OcspResponse(byte[] data) throws DsDataCorruptedException {
        // Anything of two bytes or fewer is rejected before any DER parsing.
        if (data.length <= 2)
            throw new DsDataCorruptedException();
        // The outer element must span exactly the whole array, so trailing bytes count as
        // corruption.
        if (Ddec.DerGetTotalSize(data) != data.length)
            throw new DsDataCorruptedException();
        responseStatus = OCS_OK;
        verificationStatus = OCS_REVOKED;
        try {
            responseStatus = Ddec.DerGetElementInt(data, "SZ");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
        // The basic response is optional here. A failed lookup leaves pBor null instead of
        // throwing.
        try {
            pBor = Ddec.DerGetElementBuf(data, "SzE0SdQs");

        } catch (DdecException e) {
            pBor = null;
        }
        // Only a non-zero status may come without a basic response. A status-0 response without
        // one is rejected.
        if (pBor == null && responseStatus == OCS_OK)
            throw new DsDataCorruptedException();
        String oid = "";
        if (pBor != null) {
            try {
                // If the OID lookup fails, oid stays empty and the comparison below rejects the
                // data.
                oid = Ddec.DerGetElementOid(data, "SzE0SD");
            } catch (DdecException e) {
            }
            // The response type must be the basic OCSP response OID, or the bytes are not treated
            // as a basic response.
            if (!oid.equals("1.3.6.1.5.5.7.48.1.1"))
                throw new DsDataCorruptedException();
            resp = pBor;
        }
    }

    /**
     * Takes the basic response bytes directly. FromBasic must be true, or the call fails with
     * DsInvalidOperationException.
     */
    public OcspResponse(byte[] Data, boolean FromBasic) throws DsInvalidOperationException, DsDataCorruptedException {
        if (!FromBasic)
            throw new DsInvalidOperationException();
        responseStatus = OCS_OK;
        verificationStatus = OCS_REVOKED;
        resp = Data;
        pBor = Data;
        // The only structural check here is that this one path lookup succeeds. Unlike the other
        // constructor, no total-size check is made.
        try {
            Ddec.DerGetElementNull(Data, "SSoe0xT");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
    }

    @Override
    public OcspResponse clone() {
        OcspResponse rv = new OcspResponse();
        rv.resp = resp;
        rv.pBor = pBor;
        rv.responseStatus = responseStatus;
        return rv;
    }

    /**
     * Walks the embedded certificates by index until getAdditionalCertificate returns null. Tag 2
     * compares subject DN bytes, and any other tag compares subject key identifiers. The result is
     * null when nothing matches.
     */
    Certificate findLocalCertificate(int tag, byte[] name) throws CertificateException {
        for (int i = 0; ; i++) {
            Certificate cert = getAdditionalCertificate(i);
            if (cert == null)
                return null;
            if (tag == 2) {
                byte[] der = cert.getSubjectDN();
                // Lengths are checked first, so only byte strings of equal length are compared.
                if (name.length == der.length) {
                    Pointer ptr = new Pointer(name);
                    if (ptr.CompareTo(der))
                        return cert;
                }
            } else {
                try {
                    byte[] ski = cert.getSubjectKeyIdentifier();
                    if (name.length == ski.length) {
                        Pointer ptr = new Pointer(name);
                        if (ptr.CompareTo(ski))
                            return cert;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * On the first call, every certificate found at the path is parsed and cached. Later calls
     * index the cache. number must be non-negative, and an index past the end gives null. If pBor
     * holds no certificates, the cache stays empty and the scan repeats on each call.
     */
    public final Certificate getAdditionalCertificate(int number) throws CertificateException {
        if (additionalCerts.isEmpty()) {
            for (Ddec.DerSearchRec rec = Ddec.DerFindFirstElement(pBor, "SssgE0S"); rec != null; rec = Ddec.DerFindNextElement(rec)) {
                Certificate cert = new Certificate(rec.der.Copy(rec.size));
                additionalCerts.add(cert);
            }
        }
        if (number < additionalCerts.size())
            return additionalCerts.get(number);

        return null;
    }

    public final byte[] getBasicOCSPResponse() throws DsInvalidOperationException {
        if (pBor == null)
            throw new DsInvalidOperationException();
        return pBor;
    }

    public final Three<Integer, Integer, Long> getCerificateStatus(Certificate cert, String HashAlg, CryptoAlgorithmFactory pFactory) throws DsInvalidOperationException, DsDataCorruptedException, DsAlgorithmException, CertificateException {
        return getCertificateStatus(cert, HashAlg, pFactory);
    }

    public final Three<Integer, Integer, Long> getCerificateStatus(OcspRequest request) throws DsInvalidOperationException, DsDataCorruptedException {
        return getCertificateStatus(request);
    }

    /**
     * Returns (status, revocation reason, revocation time). Only the single entry at these fixed
     * paths is examined. A mismatch of either serial or hash gives (OCS_NOTINRESP, 0, 0).
     */
    Three<Integer, Integer, Long> calcStatus(byte[] SerialNumber, byte[] Hash) throws DsDataCorruptedException {
        Two<Pointer, Integer> ptr;
        try {
            ptr = Ddec.DerGetElementPtr(pBor, "SSoe0xtSSSsqqi");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
        boolean serialmatched = false;
        if (ptr.second == SerialNumber.length && ptr.first.CompareTo(SerialNumber))
            serialmatched = true;
        if (!serialmatched)
            return new Three<>(OCS_NOTINRESP, 0, 0L);
        try {
            ptr = Ddec.DerGetElementPtr(pBor, "SSoe0xtSSSsQ");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
        // the entry applies only if its hash matches in both length and content
        if (ptr.second != Hash.length || !ptr.first.CompareTo(Hash))
            return new Three<>(OCS_NOTINRESP, 0, 0L);
        Pointer ptrx;
        try {
            ptrx = Ddec.DerGetElementPtr(pBor, "SSoe0xtSSsx").first;
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
        // The first byte of the status element is its tag, following the standard CertStatus
        // choice: 0x80 good, 0x82 unknown, 0xA1 revoked. Any other tag is treated as corruption.
        if (ptrx.Get() == 0x80)
            return new Three<>(OCS_OK, 0, 0L);

        if (ptrx.Get() == 0x82)
            return new Three<>(OCS_UNKNOWN, 0, 0L);

        if (ptrx.Get() != 0xA1)
            throw new DsDataCorruptedException();

        long dt;
        try {
            dt = Ddec.DerGetElementTime(ptrx, "E1T");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }

        // The reason is optional and stays 0 when absent. For example, a revoked entry with no
        // reason yields (1, 0, revocationTime).
        int reason = 0;
        try {
            reason = Ddec.DerGetElementInt(ptrx, "E1tE0Z");
        } catch (DdecException e) {
        }
        return new Three<>(OCS_REVOKED, reason, dt);
    }

    public final Three<Integer, Integer, Long> getCertificateStatus(Certificate cert, String HashAlg, CryptoAlgorithmFactory pFactory) throws DsInvalidOperationException, DsDataCorruptedException, DsAlgorithmException, CertificateException {
        if (pBor == null)
            throw new DsInvalidOperationException();
        // With no algorithm given, the hash algorithm OID is taken from the response entry itself.
        if (HashAlg == null || HashAlg.equals("")) {
            try {
                HashAlg = Ddec.DerGetElementOid(pBor, "SSoe0xtSSSSD");
            } catch (DdecException e) {
                throw new DsDataCorruptedException();
            }
        }

        MessageDigestAlg hash = pFactory.getDigestAlg(HashAlg, null, null);
        if (hash == null)
            throw new DsAlgorithmException();
        byte[] SerialNumber = cert.getSerial();
        // Only the issuer DN is digested. That digest is what calcStatus compares with the entry's
        // hash.
        hash.update(cert.getIssuerDN());
        return calcStatus(SerialNumber, hash.getDigest());
    }

    public final Three<Integer, Integer, Long> getCertificateStatus(OcspRequest request) throws DsInvalidOperationException, DsDataCorruptedException {
        if (pBor == null)
            throw new DsInvalidOperationException();
        byte[] SerialNumber;
        byte[] Hash = null;
        byte[] Data = request.getEncoded();
        try {
            // The serial is mandatory in the request, but the hash lookup may fail and leave Hash
            // null.
            SerialNumber = Ddec.DerGetElementBuf(Data, "SSoe0oe1SSSsqqi");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
        try {
            Hash = Ddec.DerGetElementBuf(Data, "SSoe0oe1SSSsQ");
        } catch (DdecException e) {
        }
        return calcStatus(SerialNumber, Hash);
    }

    public final long getCertificateStatusTime() throws DsInvalidOperationException, DsDataCorruptedException {
        if (pBor == null)
            throw new DsInvalidOperationException();
        try {
            return Ddec.DerGetElementTime(pBor, "SSoe0xtSSsxT");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
    }

    /**
     * Builds a SEQUENCE of an ENUMERATED status, taking the low byte of responseStatus, followed
     * by optional [0] responseBytes that hold the basic OID and resp inside an OCTET STRING.
     */
    public final byte[] getEncoded() {
        DerEncoder ctx = new DerEncoder();
        ctx.SeqBegin();
        byte[] status = {(byte) responseStatus};
        ctx.addSpecific((byte) 0x0A, status);
        // An error response carries no basic response, and then no responseBytes.
        if (this.resp != null) {
            ctx.SpecificBegin((byte) 0xA0);
            ctx.SeqBegin();
            ctx.addOid("1.3.6.1.5.5.7.48.1.1");
            ctx.OctetBegin();
            ctx.addObject(this.resp);
            ctx.OctetEnd();
            ctx.SeqEnd();
            ctx.SpecificEnd();
        }
        ctx.SeqEnd();
        return ctx.getEncoded();
    }

    public final long getNextUpdateTime() throws DsInvalidOperationException, DsDataCorruptedException {
        if (pBor == null)
            throw new DsInvalidOperationException();
        // Unlike the other time getters, a missing element gives 0 here instead of an exception.
        try {
            return Ddec.DerGetElementTime(pBor, "SSoe0xtSSsxtE0T");
        } catch (DdecException e) {
            return 0;
        }
    }

    /**
     * Builds a SEQUENCE from two elements copied verbatim out of pBor. A failure to read either
     * one is treated as corruption.
     */
    public final byte[] getOcspIdentifier() throws DsInvalidOperationException, DsDataCorruptedException {
        if (pBor == null)
            throw new DsInvalidOperationException();
        DerEncoder ctx = new DerEncoder();
        ctx.SeqBegin();
        byte[] obj;
        try {
            obj = Ddec.DerGetElementBuf(pBor, "SSoe0x");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
        ctx.addObject(obj);
        try {
            obj = Ddec.DerGetElementBuf(pBor, "SSoe0xt");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
        ctx.addObject(obj);
        ctx.SeqEnd();
        return ctx.getEncoded();
    }

    public final byte[] getResponderId() throws DsInvalidOperationException, DsDataCorruptedException {
        if (pBor == null)
            throw new DsInvalidOperationException();
        try {
            return Ddec.DerGetElementBuf(pBor, "SSoe0x");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
    }

    public final int getResponseStatus() {
        return responseStatus;
    }

    public final long getResponseTime() throws DsInvalidOperationException, DsDataCorruptedException {
        if (pBor == null)
            throw new DsInvalidOperationException();
        try {
            return Ddec.DerGetElementTime(pBor, "SSoe0xT");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
    }

    public final int getVerificationStatus() {
        return verificationStatus;
    }

    /**
     * Signature algorithm and signature are mandatory, while params and the signed data are
     * optional. A caller-supplied cert skips the signer lookup. Outcomes are: signer returned with
     * status 0, null with status 2 when no signer is found, or null with status 5 on a bad
     * signature.
     */
    public final Certificate verifySignature(CryptoAlgorithmFactory pFactory, CertificateFinder pFinder, Certificate cert) throws DsInvalidOperationException, DsDataCorruptedException, CertificateException, DsAlgorithmException {
        if (pBor == null)
            throw new DsInvalidOperationException();
        String SigAlg;
        byte[] CertID;
        int CertIDType = 0;
        try {
            SigAlg = Ddec.DerGetElementOid(pBor, "SsSD");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }
        byte[] params = null;
        try {
            params = Ddec.DerGetElementBuf(pBor, "SsSdx");
        } catch (DdecException ex) {
        }

        byte[] data = null;
        try {
            data = Ddec.DerGetElementBuf(pBor, "Ss");
        } catch (DdecException ex) {
        }

        byte[] sign;
        try {
            sign = Ddec.DerGetElementBuf(pBor, "SssG");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }

        Certificate signer = cert;
        if (signer == null) {
            // responder is identified either by subject name (2) or by key hash (1)
            try {
                CertID = Ddec.DerGetElementBuf(pBor, "SSoe0E1s");
                CertIDType = 2;
            } catch (DdecException e1) {
                try {
                    CertID = Ddec.DerGetElementBuf(pBor, "SSoe0E2Q");
                    CertIDType = 1;
                } catch (DdecException e2) {
                    throw new DsDataCorruptedException();
                }
            }

            // Embedded certificates are searched before the external finder is asked. The finder
            // receives the same type code and identifier bytes.
            signer = findLocalCertificate(CertIDType, CertID);
            if (signer == null && pFinder != null) {
                byte[] derCert = pFinder.findCertificate(CertIDType, CertID);
                if (derCert != null)
                    signer = new Certificate(derCert);
            }
            if (signer == null) {
                verificationStatus = OCS_UNKNOWN;
                return null;
            }
        }

        MessageVerifierAlg alg = pFactory.getVerifierAlg(null, null, SigAlg, params, signer);
        if (alg == null)
            throw new DsAlgorithmException();
        alg.update(data);
        boolean verified = alg.verify(sign);
        if (verified) {
            verificationStatus = OCS_OK;
            return signer;
        } else {
            verificationStatus = 5;
            return null;

        }
    }
}
