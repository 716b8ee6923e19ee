/*
 * Stand-in (stubs/, test code): an OCSP responder (RFC 6960 over HTTP) for the certificates of one
 * StubCa. A POST of application/ocsp-request gets an application/ocsp-response signed now by the
 * CA: for each certificate asked about, revoked (with the CA's time and reason) when its serial is
 * in the CA's revoked list, good otherwise, unknown when the request names another issuer; a nonce
 * is sent back. BouncyCastle's bcpkix does the protocol work.
 */
package stubs;

import java.util.Date;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpExchange;

public class StubOcsp extends StubServer {
    static final long HOUR = 3600 * 1000;
    private final StubCa ca;
    private final DigestCalculatorProvider digests;

    public StubOcsp(int port, StubCa ca) throws Exception {
        super(port);
        this.ca = ca;
        digests = new JcaDigestCalculatorProviderBuilder().build();
    }

    @Override
    protected byte[] answer(HttpExchange ex, byte[] body) throws Exception {
        if (!isPost(ex, "application/ocsp-request"))
            throw new IllegalArgumentException("expects a POST of application/ocsp-request");
        OCSPReq req = new OCSPReq(body);
        Date now = new Date();
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(ca.cert.getSubject()));
        for (Req r : req.getRequestList()) {
            CertificateID id = r.getCertID();
            CertificateStatus status = CertificateStatus.GOOD;
            long[] rev = ca.revocation(id.getSerialNumber());
            if (!id.matchesIssuer(ca.cert, digests))
                status = new UnknownStatus();
            else if (rev != null)
                status = new RevokedStatus(new Date(rev[0]), (int) rev[1]);
            b.addResponse(id, status, now, new Date(now.getTime() + HOUR));
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null)
            b.setResponseExtensions(new Extensions(nonce));
        OCSPResp resp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                b.build(StubCa.signer(ca.key), new X509CertificateHolder[] {ca.cert}, now));
        ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
        return resp.getEncoded();
    }
}
