/*
 * Checks that CertRevocationList reads CRLs built and signed by BouncyCastle, from PEM and from
 * DER, including a minimal one, and rejects malformed bytes.
 */
package ua.minevan.DsLib;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class CertRevocationListTest {
    @Test
    public void readsCrlsMadeByBouncyCastle() throws Exception {
        KeyPair ca = TestPki.rsa();
        X500Name issuer = new X500Name("CN=Test CA,O=Test,C=UA");
        // Fixed times in milliseconds: next is one day after now, and rev is before now.
        Date now = new Date(1700000000000L), next = new Date(1700086400000L), rev = new Date(1699990000000L);
        X509v2CRLBuilder b = new X509v2CRLBuilder(issuer, now);
        b.setNextUpdate(next);
        b.addCRLEntry(BigInteger.valueOf(5), rev, CRLReason.keyCompromise);
        // Serial 0x80 needs a leading zero in DER, so lookups must use that exact INTEGER
        // encoding; this entry has no reason code.
        b.addCRLEntry(BigInteger.valueOf(0x80), now, null);
        X509CRLHolder h = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate()));
        String pem = "-----BEGIN X509 CRL-----\n" + Base64.getMimeEncoder().encodeToString(h.getEncoded()) + "\n-----END X509 CRL-----\n";

        CertRevocationList crl = new CertRevocationList(pem.getBytes("US-ASCII"));
        assertArrayEquals(h.getEncoded(), crl.getEncoded());
        assertArrayEquals(issuer.getEncoded(), crl.getIssuerDN());
        assertEquals(next.getTime(), crl.getNextUpdate());
        // getRevocationTime takes a DER INTEGER and returns a nullable Long.
        assertEquals(rev.getTime(), (long) crl.getRevocationTime(new ASN1Integer(5).getEncoded()));
        assertEquals(now.getTime(), (long) crl.getRevocationTime(new ASN1Integer(0x80).getEncoded()));
        assertNull(crl.getRevocationTime(new ASN1Integer(6).getEncoded()));
        // 0x8005 is not listed, though its encoding shares bytes with 0x80's; only a
        // whole-encoding match may count.
        assertNull(crl.getRevocationTime(new ASN1Integer(0x8005).getEncoded()));

        // the least a CRL holds: no nextUpdate, no entries
        CertRevocationList bare = new CertRevocationList(new X509v2CRLBuilder(issuer, now)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded());
        // With no nextUpdate, getNextUpdate returns 0.
        assertEquals(0, bare.getNextUpdate());
        assertNull(bare.getRevocationTime(new ASN1Integer(5).getEncoded()));
        try {
            // Hand-written bytes that do not form a valid CRL must raise CertificateException.
            new CertRevocationList(new byte[] { 0x30, 0x0A, 2, 1, 1, 0x30, 0, 0x30, 0, 0x30, 0, 0 });
            fail();
        } catch (CertificateException expected) {
        }
    }
}
