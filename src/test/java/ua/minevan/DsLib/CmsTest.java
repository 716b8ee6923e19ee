/*
 * Round-trips CMS signed and enveloped data and PKCS#10 requests between the library and
 * BouncyCastle. keys() makes four signers once. Two DSTU 4145 keys come from the library factory
 * and are certified by their own requests; RSA and EC keys come from TestPki and get certificates
 * built by BouncyCastle. sign() makes attached or detached messages from these signers, which the
 * tests read back in both libraries and then corrupt byte by byte to see verification refuse them.
 * Other tests encrypt to three of the certificates and open the result with each key, and build a
 * CA and a user certificate from requests.
 */
package ua.minevan.DsLib;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

import ua.minevan.DsLib.Algorithms.CryptolibAlgFactory;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.Algorithms.MessageVerifierAlg;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.Certificates.CertstoreDir;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;

public class CmsTest {
    static final InternationalAlgFactory F = new InternationalAlgFactory();
    /**
     * DSTU is the key algorithm OID given to the factory; TST_INFO serves as the content type of
     * the attached message and as the value of an unprotected attribute.
     */
    static final String DSTU = "1.2.804.2.1.1.1.1.3.1.1", TST_INFO = "1.2.840.113549.1.9.16.1.4";
    /**
     * Non-ASCII text, so the signed and compared content is multi-byte UTF-8.
     */
    static final byte[] DATA = "Дані для підпису".getBytes(StandardCharsets.UTF_8);
    // DSTU 4145 with GOST 34.311 and with DSTU 7564, RSA and ECDSA, as the key stores make them
    static PrivateKey gost, kupyna, rsa, ec;
    static byte[] gostCert, kupynaCert, rsaCert, ecCert;

    @BeforeClass
    public static void keys() throws Exception {
        // No encoded key is passed, so the factory makes one from the algorithm OID and the number
        // given (257 here, 431 for kupyna).
        gost = F.getSignerAlg(null, DSTU, 257, null);
        gostCert = selfSigned(gost, "DSTU GOST");
        kupyna = F.getSignerAlg(null, DSTU, 431, null);
        // Only kupyna gets this digest OID; gost keeps the factory's default.
        kupyna.setDigestAlg("1.2.804.2.1.1.1.1.2.2.1", null);
        kupynaCert = selfSigned(kupyna, "DSTU Kupyna");
        KeyPair r = TestPki.rsa(), e = TestPki.ec("secp256r1");
        // Given PKCS#8 bytes and no OID, the factory takes the algorithm from the key itself.
        rsa = F.getSignerAlg(r.getPrivate().getEncoded(), null, 0, null);
        rsa.setDigestAlg("2.16.840.1.101.3.4.2.1", null);
        rsaCert = jcaCert(r, "RSA");
        ec = F.getSignerAlg(e.getPrivate().getEncoded(), null, 0, null);
        ecCert = jcaCert(e, "EC");
    }

    static byte[] selfSigned(PrivateKey key, String cn) throws Exception {
        // The request is signed by key and then turned into a certificate under the same key, so
        // subject and issuer are both CN=cn.
        Pkcs10Request r = new Pkcs10Request(key);
        r.addSubjectName("CN", cn);
        // The subject key id is set here and in jcaCert, so every certificate in these tests has
        // one to be looked up by.
        r.addExtensionSubjectKeyId();
        return r.getEncodedAsCert();
    }

    static byte[] jcaCert(KeyPair k, String cn) throws Exception {
        // The serial is the low 16 bits of the name's hash code, so it always lies in 0..65535 and
        // is never negative; validity runs from a day back to a day ahead.
        X509v3CertificateBuilder b = TestPki.builder("CN=" + cn, "CN=" + cn, BigInteger.valueOf(cn.hashCode() & 0xFFFF),
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), k.getPublic());
        b.addExtension(Extension.subjectKeyIdentifier, false, TestPki.ext().createSubjectKeyIdentifier(k.getPublic()));
        return TestPki.sign(b, k.getPrivate());
    }

    /** Attached: GOST and RSA signers with signing time and a content type; detached: Kupyna and ECDSA. */
    static byte[] sign(boolean attached) throws Exception {
        CmsSigned s;
        if (attached) {
            CmsAdvanced a = new CmsAdvanced(false, F);
            // The signing time and content type apply to the attached message only.
            a.mustAttachSigningTime(true);
            a.setContentType(TST_INFO);
            a.addSigner(gostCert, gost);
            a.addSigner(rsaCert, rsa);
            s = a;
        } else {
            // Only ecCert is placed in the detached message. kupyna's certificate must come from
            // outside, from the folder in the verification test, and verifying without any store
            // fails for signer 0.
            s = new CmsSigned(false);
            s.addSigner(kupynaCert, kupyna);
            s.addSigner(ecCert, ec);
            s.addCertificate(ecCert);
        }
        // The content is fed only after every signer has been added.
        s.update(DATA);
        return s.getEncoded();
    }

    /**
     * Takes the first signer whose algorithm OID starts with keyOid, so a prefix matches any RSA
     * or EC signature OID. It verifies that signer in BouncyCastle against cert and fails the test
     * when none matches.
     */
    static SignerInformation bcSigner(CMSSignedData bc, String keyOid, byte[] cert) throws Exception {
        for (SignerInformation si : bc.getSignerInfos())
            if (si.getEncryptionAlgOID().startsWith(keyOid)) {
                assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(cert))));
                return si;
            }
        throw new AssertionError(keyOid);
    }

    @Test
    public void signedDataReadsInBouncyCastle() throws Exception {
        CMSSignedData bc = new CMSSignedData(sign(true));
        assertEquals(TST_INFO, bc.getSignedContentTypeOID());
        assertArrayEquals(DATA, (byte[]) bc.getSignedContent().getContent());
        assertEquals(2, bc.getSignerInfos().size());
        SignerInformation si = bcSigner(bc, "1.2.840.113549.1.1", rsaCert);
        // signingTime holds a single Time value, read from the RSA signer.
        Date t = Time.getInstance(si.getSignedAttributes().get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0)).getDate();
        // The signing time must lie within two minutes of now.
        assertTrue(Math.abs(t.getTime() - System.currentTimeMillis()) < 120000);

        // The detached message is read with the same content supplied from outside.
        bc = new CMSSignedData(new CMSProcessableByteArray(DATA), sign(false));
        assertEquals(2, bc.getSignerInfos().size());
        // Both signers are counted, but only the EC one is verified here.
        bcSigner(bc, "1.2.840.10045", ecCert);

        // the caller adds a signing time and reads the signed attributes before signing
        CmsSigned s = new CmsSigned(false);
        // addSigner returns the signer's SignerInfo, which can still be changed before the content
        // is fed.
        SignerInfo own = s.addSigner(ecCert, ec);
        byte[] time = new Time(new Date()).getEncoded();
        // The DER encoding and its length go in under this OID, which BouncyCastle reads back as
        // signingTime.
        own.addSignedAttribute("1.2.840.113549.1.9.5", time, time.length);
        // The result is ignored; the call checks that reading the attributes early keeps the added
        // time in the output.
        own.getSignedAttributes();
        s.update(DATA);
        si = bcSigner(new CMSSignedData(new CMSProcessableByteArray(DATA), s.getEncoded()), "1.2.840.10045", ecCert);
        assertNotNull(si.getSignedAttributes().get(CMSAttributes.signingTime));
    }

    /** A message signed without signed attributes (BouncyCastle, direct signature) gets a second signer. */
    @Test
    public void coSignsMessageWithoutSignedAttributes() throws Exception {
        KeyPair k = TestPki.ec("secp256r1");
        byte[] cert = jcaCert(k, "Direct");
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        // A direct signature is made over the content itself, with no signed attributes.
        g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setDirectSignature(true).build(new JcaContentSignerBuilder("SHA256withECDSA").build(k.getPrivate()), new X509CertificateHolder(cert)));
        // true encapsulates the content, so the library parses an attached message that already
        // has one signer.
        CmsSigned s = new CmsSigned(g.generate(new CMSProcessableByteArray(DATA), true).getEncoded(ASN1Encoding.DER));
        // The generator was given no certificates, so both are added for CertstoreCms(v) to find.
        s.addCertificate(cert);
        s.addSigner(rsaCert, rsa);
        s.addCertificate(rsaCert);
        byte[] both = s.getEncoded();

        CMSSignedData bc = new CMSSignedData(both);
        // Null signed attributes show that the first signature kept its direct form after
        // co-signing.
        assertNull(bcSigner(bc, "1.2.840.10045", cert).getSignedAttributes());
        bcSigner(bc, "1.2.840.113549.1.1", rsaCert);
        CmsSigned v = new CmsSigned(both);
        // The store is built from the message's own certificates.
        v.verifyBegin(F, new CertstoreCms(v));
        assertTrue(v.verifyAll());
        assertArrayEquals(DATA, v.getContent());
    }

    @Test
    public void verifiesAndRefusesChangedBytes() throws Exception {
        byte[] attached = sign(true);
        CmsSigned v = new CmsSigned(attached);
        v.verifyBegin(F, new CertstoreCms(v));
        assertTrue(v.verifyAll());
        // Calling verifyBegin again on the same object starts a fresh verification, which passes
        // again.
        v.verifyBegin(F, new CertstoreCms(v));
        assertTrue(v.verifyAll());
        assertEquals(TST_INFO, v.getContentType());
        assertArrayEquals(DATA, v.getContent());

        // Both the .cer and the .crt names are used, and the store finds both.
        Path dir = Files.createTempDirectory("certs");
        Files.write(dir.resolve("kupyna.cer"), kupynaCert);
        Files.write(dir.resolve("ec.crt"), ecCert);
        byte[] detached = sign(false);
        v = new CmsSigned(detached);
        v.verifyBegin(F, new CertstoreDir(dir.toString()));
        v.verifyUpdate(DATA);
        assertTrue(v.verifyAll());
        // A detached message carries no content.
        assertNull(v.getContent());

        // a changed byte of detached content
        byte[] changed = DATA.clone();
        // The text is two bytes per letter in UTF-8, so byte 3 is the second byte of the second
        // letter.
        changed[3] ^= 1;
        v = new CmsSigned(detached);
        v.verifyBegin(F, new CertstoreDir(dir.toString()));
        v.verifyUpdate(changed);
        // Both signers cover the same content, so both fail; verifySigner returns null and each
        // status becomes 5.
        assertNull(v.verifySigner(0));
        assertNull(v.verifySigner(1));
        assertEquals(5, v.getSigner(0).getVerificationStatus());
        assertEquals(5, v.getSigner(1).getVerificationStatus());
        // verified again, on the same object, with the right content
        v.verifyBegin(F, new CertstoreDir(dir.toString()));
        v.verifyUpdate(DATA);
        assertTrue(v.verifyAll());

        // a changed byte of attached content, and of the last signer's signature
        for (int at : new int[] { indexOf(attached, DATA) + 3, attached.length - 1 }) {
            changed = attached.clone();
            changed[at] ^= 1;
            v = new CmsSigned(changed);
            v.verifyBegin(F, new CertstoreCms(v));
            assertFalse(v.verifyAll());
            // A changed signature byte leaves signer 0 at status 0, while a changed content byte
            // sets 5 for both signers.
            assertEquals(at == attached.length - 1 ? 0 : 5, v.getSigner(0).getVerificationStatus());
            // Signer 1 is verified explicitly before its status is read.
            v.verifySigner(1);
            assertEquals(5, v.getSigner(1).getVerificationStatus());
        }
        // the first signer's certificate is neither in the message nor found
        v = new CmsSigned(detached);
        // With no store, kupyna's certificate, which is absent from the detached message, cannot
        // be found, so signer 0 gets status 2.
        v.verifyBegin(F, null);
        v.verifyUpdate(DATA);
        assertNull(v.verifySigner(0));
        assertEquals(2, v.getSigner(0).getVerificationStatus());
    }

    /**
     * A plain scan that returns the first offset where b occurs, or -1 when it does not; an empty
     * b gives 0.
     */
    static int indexOf(byte[] a, byte[] b) {
        for (int i = 0; i + b.length <= a.length; i++)
            if (java.util.Arrays.equals(a, i, i + b.length, b, 0, b.length))
                return i;
        return -1;
    }

    @Test
    public void envelopesForEachRecipient() throws Exception {
        // keys and certs are in the same order, so index i pairs each key with its certificate.
        PrivateKey[] keys = { gost, ec, rsa };
        byte[][] certs = { gostCert, ecCert, rsaCert };
        // GOST 28147 by default, then DSTU 7624 CFB
        for (String alg : new String[] { null, "1.2.804.2.1.1.1.1.1.3.3.2" }) {
            CmsEnveloped e = new CmsEnveloped(true);
            if (alg != null)
                e.setContentEncryptionAlg(alg, null);
            for (byte[] c : certs)
                e.addRecipient(c, 0);
            // The attribute value is a DER-encoded OID, compared byte for byte after parsing.
            e.addUnprotectedAttribute("1.2.840.113549.1.9.3", Ddec.DerEncodeOid(TST_INFO));
            e.update(DATA);
            // The factory passed here is the one used for the encryption.
            byte[] enc = e.getEncoded(F);

            CmsEnveloped p = new CmsEnveloped(enc);
            assertEquals(3, p.getRecipientCount());
            assertArrayEquals(Ddec.DerEncodeOid(TST_INFO), p.getUnprotectedAttribute("1.2.840.113549.1.9.3"));
            // getRecipientIndex finds each recipient's position from its certificate, whatever
            // order they are stored in.
            for (int i = 0; i < keys.length; i++)
                assertArrayEquals(alg, DATA, p.decrypt(p.getRecipientIndex(certs[i]), keys[i], F));
            // A certificate that was never added as a recipient gives -1.
            assertEquals(-1, p.getRecipientIndex(kupynaCert));
        }
        // AES-256-CBC, which the GOST and DSTU factory does not know
        CmsEnveloped e = new CmsEnveloped(true);
        e.setContentEncryptionAlg("2.16.840.1.101.3.4.1.42", null);
        e.addRecipient(rsaCert, 0);
        e.update(DATA);
        CmsEnveloped p = new CmsEnveloped(e.getEncoded(F));
        assertArrayEquals(DATA, p.decrypt(0, rsa, F));
        // The same message that F opened throws DsAlgorithmException under the other factory.
        assertThrows(DsAlgorithmException.class, () -> p.decrypt(0, rsa, new CryptolibAlgFactory()));
    }

    @Test
    public void makesRequestsAndCertificates() throws Exception {
        Pkcs10Request cr = new Pkcs10Request(gost);
        cr.addSubjectName("CN", "Тестовий ЦСК");
        cr.addSubjectName("O", "Test");
        cr.addSubjectName("C", "UA");
        // getKu returns this same value, 6, below.
        cr.addExtensionKu(0x06);
        // This raw extension value is what makes isCA() true below.
        cr.addExtension("2.5.29.19", true, new byte[] { 0x30, 3, 1, 1, (byte) 0xFF });
        cr.addExtensionSubjectKeyId();
        // The request's own key signs the certificate, so ca is self-signed and verifies with its
        // own key.
        Certificate ca = new Certificate(cr.getEncodedAsCert(30));
        assertEquals("Тестовий ЦСК", ca.getSubjectName("CN"));
        assertEquals("UA", ca.getIssuerName("C"));
        assertTrue(ca.isCA() && ca.isSelfSigned());
        assertEquals(6, ca.getKu());
        assertTrue(signedBy(ca, ca));

        Pkcs10Request ur = new Pkcs10Request(rsa);
        ur.addSubjectName("CN", "User");
        ur.addSubjectName("SERIALNUMBER", "1234567890");
        ur.addDirectoryAttribute("1.2.804.2.1.1.1.11.1.4.1.1", "1234567890");
        // BouncyCastle parses the request and checks its signature with the public key inside it.
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(ur.getEncoded());
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
        // The subject keeps the order in which the names were added.
        assertEquals("CN=User,SERIALNUMBER=1234567890", req.getSubject().toString());
        // Before any addExtension call, the request already holds exactly one extensionRequest
        // attribute.
        assertEquals(1, req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest).length);

        // Extensions added after getEncoded still reach the certificate issued below.
        ur.addExtensionKu(0x20);
        ur.addExtensionEku(false, "1.3.6.1.5.5.7.3.4, 1.3.6.1.5.5.7.3.2");
        ur.addExtensionRfc822Name("user@localhost");
        // Issued by ca and signed with gost, so the authority key id must equal ca's subject key
        // id.
        Certificate uc = new Certificate(ur.getEncodedAsIssued(30, gost, ca));
        assertEquals("Тестовий ЦСК", uc.getIssuerName("CN"));
        assertEquals("1234567890", uc.getSubjectName("SERIALNUMBER"));
        assertEquals("1234567890", uc.getDirectoryAttribute("1.2.804.2.1.1.1.11.1.4.1.1"));
        // The 0x20 given to addExtensionKu comes back as the last byte of the raw extension value.
        assertArrayEquals(new byte[] { 3, 2, 5, 0x20 }, uc.getExtension("2.5.29.15").first);
        assertTrue(uc.isEkuPresent("1.3.6.1.5.5.7.3.4") && uc.isEkuPresent("1.3.6.1.5.5.7.3.2"));
        assertEquals("user@localhost", uc.getEMail());
        assertArrayEquals(ca.getSubjectKeyIdentifier(), uc.getAuthorityKeyIdentifier());
        assertTrue(uc.isValidAtTime(0));
        assertTrue(signedBy(uc, ca));
        // kupyna's key did not sign uc, so the check is false.
        assertFalse(signedBy(uc, new Certificate(kupynaCert)));
    }

    static boolean signedBy(Certificate c, Certificate issuer) throws Exception {
        // The verifier is built from c's signature algorithm and parameters and from the issuer's
        // key.
        MessageVerifierAlg v = F.getVerifierAlg(null, null, c.getSignatureAlgOid(), c.getSignatureAlgParams(), issuer);
        // Each Ptr is a buffer and a length, and Copy takes that many bytes, giving the signed
        // part to hash and then the signature to check.
        v.update(c.getSignedDataPtr().first.Copy(c.getSignedDataPtr().second));
        return v.verify(c.getSignaturePtr().first.Copy(c.getSignaturePtr().second));
    }
}
