/*
 * Checks Certificate's parsing of an issued certificate with many extensions and of every
 * certificate in the JDK trust store, comparing the results with what was built or what the JDK
 * reports. It also checks that non-certificate input is refused.
 */
package ua.minevan.DsLib;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.junit.Test;

public class CertificateTest {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    @Test
    public void readsIssuedCertificate() throws Exception {
        KeyPair caKey = TestPki.rsa(), userKey = TestPki.ec("secp256r1");
        // The validity runs one year from a fixed instant.
        Date from = new Date(1700000000000L), to = new Date(1700000000000L + 365 * DAY);
        X509v3CertificateBuilder b = TestPki.builder("CN=Test CA,O=Test,C=UA", "CN=User,O=Test,C=UA",
                BigInteger.valueOf(0x1F2E3D), from, to, userKey.getPublic());
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.subjectKeyIdentifier, false, TestPki.ext().createSubjectKeyIdentifier(userKey.getPublic()));
        b.addExtension(Extension.authorityKeyIdentifier, false, TestPki.ext().createAuthorityKeyIdentifier(caKey.getPublic()));
        b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(
                        new GeneralName(GeneralName.uniformResourceIdentifier, "http://localhost/ca.crl"))), null, null) }));
        b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
                new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://localhost/ocsp")),
                new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, "http://localhost/ca.cer")) }));
        // TestPki signs with the CA's RSA key, and the DER is then read back through PEM.
        byte[] der = TestPki.sign(b, caKey.getPrivate());
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n";

        Certificate c = new Certificate(pem.getBytes("US-ASCII"));
        assertArrayEquals(der, c.getEncoded());
        assertEquals("User", c.getSubjectName("CN"));
        assertEquals("Test CA", c.getIssuerName("CN"));
        // Attributes can be asked for by OID as well as by short name.
        assertEquals("UA", c.getSubjectName("2.5.4.6"));
        // The serial comes back as uppercase hex, with no leading zeros.
        assertEquals("1F2E3D", c.getSerialAsText());
        assertEquals(from.getTime(), c.getNotBefore());
        assertEquals(to.getTime(), c.getNotAfter());
        assertTrue(c.isValidAtTime(from.getTime()));
        // One second past notAfter must be invalid.
        assertFalse(c.isValidAtTime(to.getTime() + 1000));
        assertEquals("1.2.840.10045.2.1", c.getPublicKeyAlgOid());
        // 65 bytes is an uncompressed P-256 point: one prefix byte and two 32-byte coordinates.
        assertEquals(65, c.getPublicKey().length);
        // digitalSignature is 0x80 and nonRepudiation is 0x40 in the first key-usage byte, so
        // together they give 0xC0.
        assertEquals((byte) 0xC0, c.getKu());
        assertTrue(c.isEkuAllowed("1.3.6.1.5.5.7.3.2"));
        assertTrue(c.isEkuPresent("1.3.6.1.5.5.7.3.2"));
        assertFalse(c.isEkuPresent("1.3.6.1.5.5.7.3.4"));
        assertFalse(c.isCA());
        // keyUsage and basicConstraints are the critical extensions; excluding only keyUsage still
        // leaves one critical extension, and excluding both leaves none.
        assertTrue(c.hasCriticalExtensionExcept("2.5.29.15"));
        assertFalse(c.hasCriticalExtensionExcept("2.5.29.15,2.5.29.19"));
        assertArrayEquals(TestPki.ext().createSubjectKeyIdentifier(userKey.getPublic()).getKeyIdentifier(), c.getSubjectKeyIdentifier());
        assertArrayEquals(TestPki.ext().createAuthorityKeyIdentifier(caKey.getPublic()).getKeyIdentifierOctets(), c.getAuthorityKeyIdentifier());
        assertEquals("http://localhost/ca.crl", c.getCRLDistributionPointUri(0));
        assertEquals("http://localhost/ocsp", c.getOCSPResponder(0));
        assertEquals("http://localhost/ca.cer", c.getCAIssuers(0));
        // Issuer and subject differ, so the certificate is not self-signed.
        assertFalse(c.isSelfSigned());
    }

    @Test
    public void readsTrustStoreCertificatesAsTheJdkDoes() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            // A null password loads the store without checking its integrity.
            ks.load(in, null);
        }
        int rsa = 0, ec = 0;
        for (String alias : Collections.list(ks.aliases())) {
            X509Certificate x = (X509Certificate) ks.getCertificate(alias);
            Certificate c = new Certificate(x.getEncoded());
            assertArrayEquals(alias, x.getSubjectX500Principal().getEncoded(), c.getSubjectDN());
            assertArrayEquals(alias, x.getIssuerX500Principal().getEncoded(), c.getIssuerDN());
            // getSerial returns the DER INTEGER encoding, so the JDK's serial is encoded the same
            // way for comparison.
            assertArrayEquals(alias, new ASN1Integer(x.getSerialNumber()).getEncoded(), c.getSerial());
            assertEquals(alias, x.getNotBefore().getTime(), c.getNotBefore());
            assertEquals(alias, x.getNotAfter().getTime(), c.getNotAfter());
            assertEquals(alias, x.getSigAlgOID(), c.getSignatureAlgOid());
            // The JDK returns −1 from getBasicConstraints for a non-CA certificate.
            assertEquals(alias, x.getBasicConstraints() >= 0, c.isCA());
            assertTrue(alias, c.isSelfSigned());
            if (c.getPublicKeyAlgOid().equals("1.2.840.113549.1.1.1")) rsa++;
            if (c.getPublicKeyAlgOid().equals("1.2.840.10045.2.1")) ec++;
        }
        // The store must hold at least one RSA root and one EC root, so both key parsers are
        // exercised.
        assertTrue(rsa > 0 && ec > 0);
    }

    @Test(expected = CertificateException.class)
    public void refusesBytesThatAreNotACertificate() throws Exception {
        // Text with no certificate structure must raise CertificateException.
        new Certificate("not a certificate at all".getBytes("US-ASCII"));
    }
}
