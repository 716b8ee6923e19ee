/*
 * Runs OCSP requests and CRL downloads over HTTP on loopback against StubOcsp and StubCrlPoint,
 * both backed by one StubCa whose revocations they share. Requests go through
 * CertificateDirHttpCache, whose getOcsp returns the raw response bytes, or null when there is no
 * answer, for OcspResponse to parse. start must run before any test, and the OCSP server is closed
 * after all of them.
 */
package ua.minevan.DsLib;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StubCa;
import stubs.StubCrlPoint;
import stubs.StubOcsp;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.Certificates.CertificateDirHttpCache;
import ua.minevan.DsLib.Utils.Three;

/**
 * OCSP and CRL download through the HTTP cache (HttpTransport) from the stand-in OCSP responder and
 * CRL distribution point (stubs/) on loopback.
 */
public class OcspTest {
    static final InternationalAlgFactory algs = new InternationalAlgFactory();
    static StubCa ca;
    static StubOcsp ocsp;
    static PublicKey userKey;
    /**
     * A cache built with null arguments, used here only for its HTTP downloads.
     */
    static CertificateDirHttpCache cache = new CertificateDirHttpCache(null, null);

    @BeforeClass
    public static void start() throws Exception {
        ca = StubCa.create("CN=Test CA");
        // Port 0 lets the responder pick a free port, which url() then reports.
        ocsp = new StubOcsp(0, ca);
        // One user key is reused, so every call to user() issues a new certificate for the same
        // key.
        userKey = StubCa.rsa().getPublic();
    }

    @AfterClass
    public static void stop() {
        ocsp.close();
    }

    static Certificate user() throws Exception {
        return new Certificate(ca.issue("CN=User", userKey));
    }

    static OcspResponse ask(OcspRequest req) throws Exception {
        return new OcspResponse(cache.getOcsp(ocsp.url(), req.getEncoded()));
    }

    @Test
    public void goodThenRevoked() throws Exception {
        Certificate cert = user(), issuer = new Certificate(ca.cert.getEncoded());
        // SHA-1 is the hash algorithm for the request's certificate identifier.
        OcspRequest req = new OcspRequest("1.3.14.3.2.26", algs, cert, issuer);
        // Rounded down to whole seconds, so a response time with second precision still compares
        // as not earlier.
        long before = System.currentTimeMillis() / 1000 * 1000;
        OcspResponse resp = ask(req);
        assertEquals(0, resp.getResponseStatus());
        assertTrue(issuer.isEqualTo(resp.verifySignature(algs, null, null).getEncoded()));
        assertEquals(0, resp.getVerificationStatus());
        Three<Integer, Integer, Long> st = resp.getCertificateStatus(req);
        assertEquals(OcspResponse.OCS_OK, (int) st.first);
        assertEquals(OcspResponse.OCS_OK, (int) resp.getCertificateStatus(cert, null, algs).first);
        long produced = resp.getResponseTime(), thisUpdate = resp.getCertificateStatusTime();
        assertTrue(produced >= before && produced <= System.currentTimeMillis());
        assertEquals(produced, thisUpdate);
        // The responder sets nextUpdate one hour after thisUpdate.
        assertEquals(thisUpdate + 3600 * 1000, resp.getNextUpdateTime());
        // A newly issued certificate that the request did not name must be reported as absent from
        // the response.
        assertEquals(OcspResponse.OCS_NOTINRESP, (int) resp.getCertificateStatus(user(), null, algs).first);

        BigInteger serial = new BigInteger(cert.getSerialAsText(), 16);
        // The revocation is dated one minute before the first request.
        Date when = new Date(before - 60000);
        ca.revoke(serial, when, CRLReason.keyCompromise);
        // This request names the issuer by its key identifier, while the status is still read
        // against the first request.
        st = ask(new OcspRequest("1.3.14.3.2.26", algs, cert, issuer.getSubjectKeyIdentifier())).getCertificateStatus(req);
        assertEquals(OcspResponse.OCS_REVOKED, (int) st.first);
        assertEquals(CRLReason.keyCompromise, (int) st.second);
        assertEquals(when.getTime(), (long) st.third);

        // the CRL distribution point serves the same list
        try (StubCrlPoint point = new StubCrlPoint(0)) {
            // publish returns the distribution point's URL; getCrl returns a triple whose first
            // element is the parsed list.
            CertRevocationList crl = cache.getCrl(point.publish("ca.crl", ca)).first;
            X509CRLHolder h = new X509CRLHolder(crl.getEncoded());
            assertTrue(h.isSignatureValid(new JcaContentVerifierProviderBuilder().build(ca.cert)));
            assertEquals(when.getTime(), h.getRevokedCertificate(serial).getRevocationDate().getTime());
        }
    }

    /** An error status (6, unauthorized) carries no response bytes and is written back as read. */
    @Test
    public void errorResponseEncodesAsRead() throws Exception {
        // Bytes 0x30 3 open a three-byte SEQUENCE, and 0x0A 1 6 is ENUMERATED with value 6.
        byte[] unauthorized = { 0x30, 3, 0x0A, 1, 6 };
        OcspResponse resp = new OcspResponse(unauthorized);
        assertEquals(6, resp.getResponseStatus());
        assertArrayEquals(unauthorized, resp.getEncoded());
    }

    @Test
    public void unreachableResponderGivesNoAnswer() throws Exception {
        int port;
        // Binding a free port and then closing it leaves a port with no listener, so the rewritten
        // URL gets no reply and getOcsp returns null.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        OcspRequest req = new OcspRequest("1.3.14.3.2.26", algs, user(), new Certificate(ca.cert.getEncoded()));
        assertNull(cache.getOcsp(ocsp.url().replaceFirst(":\\d+/", ":" + port + "/"), req.getEncoded()));
    }
}
