/*
 * Exercises certificate path validation and CAdES signatures against a local CA, CRL point, OCSP
 * responder and TSA that start once for the class and are closed after it. start() builds the
 * shared state in a fixed order. The CA comes first, because the CRL point publishes its list and
 * the OCSP responder answers for it. Then come the trusted and general certificate folders, then
 * the single RSA key that every issued certificate carries, the TSA's own included. issue() and
 * the small extension builders make test certificates, revoke() records revocations on the CA, and
 * offline() gives a cache whose transport refuses every request.
 */
package ua.minevan.DsLib;

import static org.junit.Assert.*;
import static ua.minevan.DsLib.DsSystem.*;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StubCa;
import stubs.StubCrlPoint;
import stubs.StubOcsp;
import stubs.StubTsa;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.Certificates.*;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyRsaPkcs8;
import ua.minevan.DsLib.Transport.HttpTransport;
import ua.minevan.DsLib.Transport.UriTransport;

/**
 * Path validation and CAdES against the stand-in CA, CRL point, OCSP responder and TSA on loopback.
 */
public class CertificateValidationTest {
    /**
     * QC is the policy OID that policy() writes; TSP is the purpose given to the TSA certificate
     * and asked for in the usage failure.
     */
    static final String QC = "1.2.804.2.1.1.1.2.2", TSP = "1.3.6.1.5.5.7.3.8";
    /**
     * As a class rule the folder exists before start() runs and is deleted, with both certificate
     * stores, after the last test.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    static InternationalAlgFactory algs = new InternationalAlgFactory();
    static StubCa ca;
    static StubCrlPoint crls;
    static StubOcsp ocsp;
    static StubTsa tsa;
    /**
     * One key pair backs every certificate issue() makes, so any of them, and the TSA, sign with
     * the same private key.
     */
    static KeyPair key;
    static Certificate tsaCert;
    /**
     * trusted holds only the CA certificate, general starts empty, and crlUri is the address the
     * CA's list was published at.
     */
    static String trusted, general, crlUri;

    @BeforeClass
    public static void start() throws Exception {
        ca = StubCa.create("CN=Test CA");
        // Port 0 lets each server take any free port; the real addresses come back from url() and
        // publish().
        crls = new StubCrlPoint(0);
        ocsp = new StubOcsp(0, ca);
        crlUri = crls.publish("ca.crl", ca);
        trusted = dir.newFolder().getPath();
        general = dir.newFolder().getPath();
        // Writing the CA here makes chains to it end at a trust anchor; a CA never written here
        // gives CVS_UNKNOWN_CA.
        Files.write(Paths.get(trusted, "ca.cer"), ca.cert.getEncoded());
        key = StubCa.rsa();
        // The TSA certificate must exist before the TSA starts, because the server is built from
        // its encoding; it carries the TSP purpose and the QC policy.
        tsaCert = issue(ca, crlUri, null, eku(TSP), policy());
        tsa = new StubTsa(0, key.getPrivate(), tsaCert.getEncoded(), "1.2.804.2.1.1.1.2.3.1");
    }

    @AfterClass
    public static void stop() {
        crls.close();
        ocsp.close();
        tsa.close();
    }

    /** A certificate of issuer for the shared key, with a CRL point and an OCSP address when given. */
    static Certificate issue(StubCa issuer, String crl, String responder, Extension... more) throws Exception {
        // Copies the varargs into a growable list, so the CRL and OCSP extensions are appended
        // after the ones passed in.
        List<Extension> e = new ArrayList<>(List.of(more));
        // With crl null the certificate has no distribution point and revocation can only come
        // from OCSP; with responder null it is the other way round.
        if (crl != null)
            e.add(new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(new GeneralNames(uri(crl))), null, null) }).getEncoded()));
        if (responder != null)
            e.add(new Extension(Extension.authorityInfoAccess, false,
                    new AuthorityInformationAccess(AccessDescription.id_ad_ocsp, uri(responder)).getEncoded()));
        // The subject is always CN=User and the key always the shared public key; only the issuer
        // and extensions vary.
        return new Certificate(issuer.issue("CN=User", key.getPublic(), e.toArray(new Extension[0])));
    }

    static GeneralName uri(String s) {
        return new GeneralName(GeneralName.uniformResourceIdentifier, s);
    }

    static Extension eku(String oid) throws IOException {
        return new Extension(Extension.extendedKeyUsage, true,
                new ExtendedKeyUsage(KeyPurposeId.getInstance(new ASN1ObjectIdentifier(oid))).getEncoded());
    }

    static Extension policy() throws IOException {
        return new Extension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(QC))).getEncoded());
    }

    static Extension qcStatement(String oid) throws IOException {
        return new Extension(Extension.qCStatements, true, new DERSequence(new QCStatement(new ASN1ObjectIdentifier(oid))).getEncoded());
    }

    static void revoke(Certificate c) throws Exception {
        // The text serial is parsed as base 16. The revocation time is one minute back, so a
        // validation time 30 minutes back still falls before it.
        ca.revoke(new BigInteger(c.getSerialAsText(), 16), new Date(System.currentTimeMillis() - 60000), CRLReason.keyCompromise);
    }

    static CertificateValidatorCache offline() {
        // Both methods throw, so anything this cache needs beyond the two folders has to come from
        // the message itself.
        return new CertificateConstructedCache(new CertstoreDir(trusted), new CertstoreDir(general), new UriTransport() {
            public byte[] get(String uri, String accept, Map<String, String> headers) throws IOException {
                throw new IOException("offline");
            }

            public byte[] post(String uri, byte[] data, String type, Map<String, String> headers) throws IOException {
                throw new IOException("offline");
            }
        });
    }

    /** A signed message read back, its signatures checked. */
    static CmsAdvanced verified(byte[] encoded) throws Exception {
        CmsAdvanced cms = new CmsAdvanced(encoded, algs);
        // No outside store is given, so the signer certificates have to be found in the message.
        cms.verifyBegin(null);
        assertTrue(cms.verifyAll());
        return cms;
    }

    @Test
    public void goodChainIsValidUnderEachPolicy() throws Exception {
        // The certificate carries a CRL point, an OCSP address, a purpose, the QC policy and a QC
        // statement, so all three policies below accept it.
        Certificate c = issue(ca, crlUri, ocsp.url(), eku("1.3.6.1.5.5.7.3.4"), policy(), qcStatement("0.4.0.1862.1.1"));
        // This cache reads the two folders and fetches CRLs and OCSP answers from the local
        // servers over HTTP.
        CertificatePathValidator v = new CertificatePathValidator(algs, new CertificateDirHttpCache(trusted, general));
        assertEquals(CVS_VALID, v.validate(c, "any", 0, new CertificateValidationPolicy()));
        assertEquals(CVS_VALID, v.validate(c, "1.3.6.1.5.5.7.3.4", 0, new UkraineStdPolicy()));
        assertEquals(CVS_VALID, v.validate(c, "1.3.6.1.5.5.7.3.4", 0, new UkraineQcPolicy()));
        // OCSP first, a memory cache of CRLs
        assertEquals(CVS_VALID, new CertificatePathValidator(algs, new CertificateDirHttpMemoryCache(trusted, general, 4, null), true)
                .validate(c, "any", 0, new UkraineQcPolicy()));
    }

    @Test
    public void failuresGiveTheirCodes() throws Exception {
        // One validator is reused for every failure, so each result depends only on the
        // certificate, purpose, time and policy passed in.
        CertificatePathValidator v = new CertificatePathValidator(algs, new CertificateDirHttpCache(trusted, general));
        CertificateValidationPolicy any = new CertificateValidationPolicy();
        UkraineQcPolicy qc = new UkraineQcPolicy();
        // byCrl can only be checked through its CRL and byOcsp only through OCSP, so each
        // revocation path is tested on its own.
        Certificate byCrl = issue(ca, crlUri, null), byOcsp = issue(ca, null, ocsp.url());
        revoke(byCrl);
        revoke(byOcsp);
        assertEquals(CVS_REVOKED, v.validate(byCrl, "any", 0, any));
        assertEquals(CVS_REVOKED, v.validate(byOcsp, "any", 0, any));
        // 1800000 ms is 30 minutes, earlier than the revocation recorded 60000 ms (one minute)
        // back, so at that time the certificate still counts as valid.
        assertEquals(CVS_VALID, v.validate(byCrl, "any", System.currentTimeMillis() - 1800000, any));

        // 400 days back. The certificate below is valid for one day from then, so it expired about
        // 399 days ago.
        long past = System.currentTimeMillis() - 400 * 86400000L;
        X509v3CertificateBuilder b = TestPki.builder("CN=Test CA", "CN=Old", BigInteger.TEN, new Date(past),
                new Date(past + 86400000L), key.getPublic());
        // It is signed by the CA key under the CA's name, so the chain resolves and only the
        // validity dates fail.
        assertEquals(CVS_NOT_EFFECTIVE, v.validate(new Certificate(TestPki.sign(b, ca.key)), "any", 0, any));
        // A new CA under another name, never written to the trusted folder, so no anchor is found.
        assertEquals(CVS_UNKNOWN_CA, v.validate(issue(StubCa.create("CN=Other CA"), crlUri, null), "any", 0, any));
        byte[] bad = issue(ca, crlUri, null).getEncoded();
        // Flipping the lowest bit of the last byte changes the signature value while the encoding
        // still parses, so the signature check fails.
        bad[bad.length - 1] ^= 1;
        assertEquals(CVS_BROKEN, v.validate(new Certificate(bad), "any", 0, any));
        // The only purpose in the certificate differs from the TSP purpose requested.
        assertEquals(CVS_VIOLATE_USAGE, v.validate(issue(ca, crlUri, null, eku("1.3.6.1.5.5.7.3.2")), TSP, 0, any));

        // an end-entity certificate cannot issue
        Certificate ee = issue(ca, crlUri, null);
        // extra supplies ee as an additional store, so the path builder can find it as the issuer
        // of the certificate below.
        CertstoreCms extra = new CertstoreCms(null);
        extra.addCertificate(ee.getEncoded());
        // The issuer name matches ee's subject and the signature uses the key ee certifies, so the
        // signature holds and only ee's lack of CA rights fails. The end date, past plus 500 days,
        // lies about 100 days ahead.
        b = TestPki.builder("CN=User", "CN=Below", BigInteger.ONE, new Date(), new Date(past + 500 * 86400000L), key.getPublic());
        assertEquals(CVS_VIOLATE_USAGE, v.validate(new Certificate(TestPki.sign(b, key.getPrivate())), "any", 0, any, extra));

        // No policy extension, which the qualified policy requires.
        assertEquals(CVS_VIOLATE_POLICY, v.validate(issue(ca, crlUri, null), "any", 0, qc));
        // The QC statement extension is critical and carries an OID the default policy does not
        // accept.
        assertEquals(CVS_VIOLATE_POLICY, v.validate(issue(ca, crlUri, null, qcStatement("1.2.3.4")), "any", 0, any));
        // no CRL to be had: the default policy lets it through, the qualified one does not
        Certificate noCrl = issue(ca, crls.url() + "none.crl", null, policy());
        // none.crl was never published, so fetching it fails.
        assertEquals(CVS_VALID, v.validate(noCrl, "any", 0, any));
        assertEquals(CVS_UNKNOWN_CRL, v.validate(noCrl, "any", 0, qc));
        // a CRL signed by another key under the CA's name
        String forged = crls.publish("forged.crl", StubCa.create("CN=Test CA"));
        // The forged list uses a new CA under the same name, so its name matches the certificate's
        // issuer but its signature does not verify with the CA key.
        assertEquals(CVS_CRL_BROKEN, v.validate(issue(ca, forged, null), "any", 0, any));
    }

    @Test
    public void memoryCacheFetchesTheCrlAgainWhenOutOfDate() {
        CertificateDirHttpMemoryCache m = new CertificateDirHttpMemoryCache(trusted, general, 4, null);
        // first is the CRL object itself; assertSame and assertNotSame compare identity, so a new
        // fetch shows up as a different object.
        CertRevocationList first = m.getCrl(crlUri).first;
        // With the temporary status valid for one more minute, the next lookup returns the cached
        // list.
        m.setCrlStatus(crlUri, CertificateValidatorCache.CCHS_TMPVALID, System.currentTimeMillis() + 60000);
        assertSame(first, m.getCrl(crlUri).first);
        // An expiry 1 ms in the past makes the next lookup fetch the list again.
        m.setCrlStatus(crlUri, CertificateValidatorCache.CCHS_TMPVALID, System.currentTimeMillis() - 1);
        assertNotSame(first, m.getCrl(crlUri).first);
    }

    @Test
    public void cadesStampedSignatureToCAndXValidatedOffline() throws Exception {
        Certificate c = issue(ca, crlUri, ocsp.url(), policy());
        CmsAdvanced cms = new CmsAdvanced(false, algs);
        // The signature time stamp is requested from the local TSA over plain HTTP.
        cms.setSignatureTimeStampServer(new HttpTransport(), tsa.url());
        cms.addSigner(c.getEncoded(), new PrivateKeyRsaPkcs8(key.getPrivate().getEncoded(), null, 0, null, algs));
        cms.update("CAdES".getBytes("UTF-8"));
        // signed is kept unchanged and read again for each later case.
        byte[] signed = cms.getEncoded();
        CertificateValidatorCache http = new CertificateDirHttpCache(trusted, general);
        UkraineQcPolicy qc = new UkraineQcPolicy();

        CmsAdvanced s = verified(signed);
        // first is the overall verdict; later calls read a status code from second or third.
        assertTrue(s.validateTimeStamp(0, http, qc).first);
        assertTrue(s.validateAllAtStampingTime(true, "any", http, qc).first);

        // After conversion to X the message holds the validation data, so the offline cache below
        // is enough.
        s.convertToCAdES_X(http, qc);
        CmsAdvanced x = verified(s.getEncoded());
        assertEquals(CVS_VALID, (int) x.validateAllCAdES_C("any", offline(), qc).second);

        // references without values: no CRL offline, which only the default policy lets through
        CmsAdvanced cc = verified(signed);
        // Preferring OCSP before conversion changes which references the C form records.
        cc.setPreferOcspCAdES(true);
        cc.convertToCAdES_C(http, qc);
        cc = verified(cc.getEncoded());
        // The default policy accepts a missing CRL, so references alone are enough.
        assertTrue(cc.validateSignerCAdES_C(0, "any", offline(), new CertificateValidationPolicy()).first);
        assertEquals(CVS_UNKNOWN_CRL, (int) cc.validateSignerCAdES_C(0, "any", offline(), qc).second);

        // Revoking the TSA certificate now, a minute back, makes the stamp in the earlier signed
        // bytes fail with CVS_REVOKED, read from third.
        revoke(tsaCert);
        assertEquals(CVS_REVOKED, (int) verified(signed).validateTimeStamp(0, http, qc).third);
    }
}
