package ua.minevan.DsLib;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.MessageDigest;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StubCa;
import stubs.StubTsa;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.Certificates.CertificateValidatorCache;
import ua.minevan.DsLib.Transport.HttpTransport;
import ua.minevan.DsLib.Utils.Three;

/** Time stamps through HttpTransport from the stand-in TSA (stubs/StubTsa) on loopback. */
public class TimeStampTest {
    static final String SHA256 = "2.16.840.1.101.3.4.2.1", POLICY = "1.2.804.2.1.1.1.2.3.1";
    static final InternationalAlgFactory algs = new InternationalAlgFactory();
    static StubCa ca;
    static byte[] tsaCert;
    static StubTsa tsa;
    static KeyPair signer;

    @BeforeClass
    public static void start() throws Exception {
        ca = StubCa.create("CN=Test CA");
        KeyPair k = StubCa.rsa();
        tsaCert = ca.issue("CN=Test TSA", k.getPublic(), new Extension(Extension.extendedKeyUsage, true,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
        tsa = new StubTsa(0, k.getPrivate(), tsaCert, POLICY);
        signer = StubCa.rsa();
    }

    @AfterClass
    public static void stop() {
        tsa.close();
    }

    static TimeStampResponse ask(TimeStampRequest req) throws Exception {
        return new TimeStampResponse(new HttpTransport().post(tsa.url(), req.getEncoded(), "application/timestamp-query", null));
    }

    @Test
    public void stampsAHashWithNonceAndPolicy() throws Exception {
        byte[] doc = "a document".getBytes("UTF-8");
        TimeStampRequest req = new TimeStampRequest(SHA256, null, algs);
        req.update(doc);
        req.setNonce(new byte[] {0x35, 0x01, (byte) 0x92, 0x7F});
        req.setPolicy(POLICY);
        req.reqCertificate(true);
        long before = System.currentTimeMillis() / 1000 * 1000;
        TimeStampResponse resp = ask(req);
        assertEquals(0, resp.getStatus());
        assertTrue(resp.compareWithRequest(req.getEncoded()));
        assertTrue(resp.compareWithDigest(SHA256, MessageDigest.getInstance("SHA-256").digest(doc)));
        assertFalse(resp.compareWithDigest(SHA256, MessageDigest.getInstance("SHA-256").digest(new byte[1])));
        assertEquals(POLICY, resp.getPolicy());
        long t = resp.getGenerationTime();
        assertTrue(t >= before && t <= System.currentTimeMillis());
        req.setNonce(new byte[] {0x35, 0x01, (byte) 0x92, 0x7E});
        assertFalse(resp.compareWithRequest(req.getEncoded()));

        // the token is signed by the TSA, whose certificate it carries
        CmsSigned token = new CmsSigned(resp.getCms());
        token.verifyBegin(algs, null);
        assertTrue(token.verifyAll());
        assertArrayEquals(tsaCert, token.getSigner(0).getCertificate().getEncoded());
    }

    @Test
    public void rejectionCarriesItsFailureBits() throws Exception {
        TimeStampRequest req = new TimeStampRequest(SHA256, null, new byte[32]);
        req.setPolicy("1.2.3.4");
        TimeStampResponse resp = ask(req);
        assertEquals(2, resp.getStatus());
        assertEquals(1 << 15, resp.getFailureInfo()); // unacceptedPolicy
        assertFalse(resp.compareWithRequest(req.getEncoded()));
    }

    static CmsAdvanced signed() throws Exception {
        CmsAdvanced cms = new CmsAdvanced(false, algs);
        cms.addSigner(ca.issue("CN=Signer", signer.getPublic()), algs.getSignerAlg(signer.getPrivate().getEncoded(), null, 0, null));
        return cms;
    }

    @Test
    public void signatureGetsStampedLater() throws Exception {
        CmsAdvanced cms = signed();
        cms.update("signed text".getBytes("UTF-8"));
        cms = new CmsAdvanced(cms.getEncoded(), algs);
        assertFalse(cms.getSigner(0).isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14"));

        cms.setSignatureTimeStampServer(new HttpTransport(), tsa.url());
        long before = System.currentTimeMillis() / 1000 * 1000;
        cms.ensureTimeStamped();
        cms = new CmsAdvanced(cms.getEncoded(), algs);
        assertTrue(cms.getSigner(0).isUnsignedAttributePresent("1.2.840.113549.1.9.16.2.14"));
        // the stamp covers this signature and its token verifies with the TSA certificate
        Three<Certificate, Long, Integer> v = cms.verifyTimeStamp(0, new CertificateValidatorCache());
        assertNotNull(v.first);
        assertArrayEquals(tsaCert, v.first.getEncoded());
        assertTrue(v.second >= before && v.second <= System.currentTimeMillis());
    }

    @Test
    public void unreachableTsaFailsTheSigning() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        CmsAdvanced cms = signed();
        cms.setSignatureTimeStampServer(new HttpTransport(), tsa.url().replaceFirst(":\\d+/", ":" + port + "/"));
        cms.update(new byte[] {1, 2, 3});
        try {
            cms.getEncoded();
            fail();
        } catch (IOException e) {
            assertTrue(e instanceof java.net.ConnectException);
        }
    }
}
