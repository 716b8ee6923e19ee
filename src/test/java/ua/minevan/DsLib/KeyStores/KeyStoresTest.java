/*
 * Exercises every key-store format end to end, the way a caller of the library would. Key files
 * are built with BouncyCastle, the JDK KeyStore or the library's GOST classes, then written to a
 * temporary folder or kept in memory and opened through KeyStoreFactory or a concrete store class.
 * The shared path is login: it checks the single slot, logs in, takes the labelled key and its
 * certificate, and signs. assertSigns then checks that signature with the verifier from ALGS.
 * Every certificate comes from cert and is signed by the CA pair that makeCa must create first.
 * Password changes are checked by re-encoding or updating the slot, then reopening the result with
 * the new password.
 */
package ua.minevan.DsLib.KeyStores;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ua.jalnedex.author.cryptolib.Gost28147;
import ua.jalnedex.author.cryptolib.Gost34311;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.TestPki;
import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.MessageVerifierAlg;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;

/**
 * Key files opened, logged into and signed with as a user of the library does. PKCS#12 files come
 * from the library itself and from the JDK, JKS files from the JDK; ZS2 and DAT files are built here
 * the way their parsers read them (the ciphers from the library's GOST classes).
 */
public class KeyStoresTest {
    /**
     * OIDs passed to the library as algorithm choices: the RSA and DSTU values serve as key
     * algorithms, and GOST34311 serves as the digest for ZS2 keying.
     */
    static final String RSA = "1.2.840.113549.1.1.1", DSTU = "1.2.804.2.1.1.1.1.3.1.1", GOST34311 = "1.2.804.2.1.1.1.1.2.1";
    /**
     * Prefix of the attribute OIDs in the key container; attr appends the tails .1, .2, .3 and .5
     * to it.
     */
    static final String ATTR = "1.3.6.1.4.1.19398.1.1.2.";
    /**
     * A single algorithm factory is handed to every store and factory, and is also used to build
     * verifiers and digests, so both sides use the same implementations.
     */
    static final CryptoAlgorithmFactory ALGS = new InternationalAlgFactory();
    /**
     * The CA pair that signs every test certificate; it is null until makeCa runs.
     */
    static KeyPair ca;

    /**
     * Gives each test a fresh root folder, so the fixed file names used below cannot clash between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void makeCa() throws Exception {
        // The key is RSA because cert always signs with SHA256withRSA.
        ca = TestPki.rsa();
    }

    /** A certificate of subject CN=Key for the public key info, issued by the test CA. */
    static byte[] cert(byte[] spki, byte[] keyId, int keyUsage) throws Exception {
        // Every certificate has issuer CN=CA and serial 1, with a fixed wide validity window, so
        // the tests do not depend on the current date.
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.ONE, new Date(0),
                new Date(4102444800000L), new X500Name("CN=Key"), SubjectPublicKeyInfo.getInstance(spki));
        // A subject key identifier is added only when one is given; the ZS2 and DAT tests pass the
        // same identifier they write into the key file.
        if (keyId != null)
            b.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId));
        // digitalSignature marks signing certificates and keyAgreement marks the encryption key's
        // certificate, which is how the two DSTU certificates differ.
        b.addExtension(Extension.keyUsage, false, new KeyUsage(keyUsage));
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
    }

    /** Signs with the key and checks the signature with the factory's verifier for the certificate. */
    static void assertSigns(PrivateKey key, Certificate cert) throws Exception {
        // The signature is built incrementally with signatureUpdate and then signatureGet, the
        // same sequence a library user follows.
        byte[] data = "data to sign".getBytes();
        key.signatureUpdate(data);
        byte[] signature = key.signatureGet();
        // The verifier is rebuilt from the key's own digest and signature OIDs and parameters, so
        // a key whose digest was changed by setDigestAlg is checked with that digest.
        MessageVerifierAlg v = ALGS.getVerifierAlg(key.getDigestOid(), key.getDigestParams(), key.getSignatureOid(),
                key.getSignatureParams(), cert);
        v.update(data);
        assertTrue(v.verify(signature));
    }

    /**
     * Logs into slot 0, takes the labelled key and its certificate (looked up in certDir first for
     * stores that keep certificates outside) and signs; returns the key.
     */
    static PrivateKey login(KeyStore ks, String password, String label, File certDir) throws Exception {
        // Every store in these tests must expose exactly one slot, numbered 0.
        assertArrayEquals(new int[] { 0 }, ks.enumSlots(false));
        // The mask test requires both flag bits of 0x4080 to be set, not just one of them.
        assertEquals(0x4080, ks.getSlotInfo(0).flags & 0x4080);
        ks.login(0, password);
        assertTrue(Arrays.asList(ks.enumLabels(0)).contains(label));
        PrivateKey key = ks.getPrivateKey(0, label);
        // Stores that keep certificates outside the key file load them from the folder before
        // getCertificate is called, and at least one must match.
        if (certDir != null)
            assertTrue(ks.findAssociatedCertificates(0, certDir.getPath()) > 0);
        Certificate cert = ks.getCertificate(0, key);
        assertTrue(ks.getCertificates(0, true, 0, null).length > 0);
        assertSigns(key, cert);
        return key;
    }

    @Test
    public void makesSavesAndReopensPkcs12() throws Exception {
        KeyStoreFactory factory = new KeyStoreFactory(ALGS);
        // key algorithm, length and a digest other than the default one
        for (Object[] alg : new Object[][] { { RSA, 2048, "2.16.840.1.101.3.4.2.1" }, { DSTU, 257, "1.2.804.2.1.1.1.1.2.2.1" },
                { "1.2.840.10045.2.1", 256, "2.16.840.1.101.3.4.2.2" } }) {
            // Each tuple is a key OID, a key size and a digest OID other than the default. A fresh
            // store is made on every pass, so no key carries over.
            KeyStorePKCS12 ks = new KeyStorePKCS12(ALGS);
            // A new store receives its first password as a change from the empty one and only then
            // accepts login.
            ks.changePassword(0, "", "first1");
            ks.login(0, "first1");
            PrivateKey key = ks.generatePrivateKey(0, "signer", true, (String) alg[0], (Integer) alg[1], null);
            // The certificate is built from the generated key's own public key info and bound to
            // the key with setCertificate before signing.
            Certificate cert = new Certificate(cert(key.getPublicKeyInfo(), null, KeyUsage.digitalSignature));
            ks.setCertificate(0, key, cert);
            // The digest is changed before clone, so the assertion shows that clone keeps the
            // chosen digest and does not reset it to the default.
            key.setDigestAlg((String) alg[2], null);
            PrivateKey copy = key.clone();
            assertEquals(alg[2], copy.getDigestOid());
            assertSigns(copy, cert);
            File f = new File(tmp.getRoot(), "key.pfx");
            // getEncoded(0) serialises the slot, and the factory must recognise the file as
            // PKCS#12 from its contents.
            Files.write(f.toPath(), ks.getEncoded(0));

            KeyStore saved = factory.openKeyFile(f.getPath());
            assertTrue(saved instanceof KeyStorePKCS12);
            // The identity comparison holds because the tuple stores the RSA constant itself, so
            // the wrong-password check runs only on the first pass.
            if (alg[0] == RSA)
                assertThrows(KeyStoreInvalidPasswordException.class, () -> saved.login(0, "wrong1"));
            assertArrayEquals(key.getEncoded(), login(saved, "first1", "signer", null).getEncoded());
            // updateSlot writes the changed password back to the file. The reopen through the
            // query form "?KS=FILE&name=" must then accept only the new password.
            saved.changePassword(0, "first1", "second2");
            saved.updateSlot(0);
            login(factory.openKeyFile("?KS=FILE&name=" + f.getPath()), "second2", "signer", null);

            // A second store receives the key through importPrivateKey, and its encoding must come
            // back unchanged.
            KeyStorePKCS12 other = new KeyStorePKCS12(ALGS);
            other.changePassword(0, "", "other1");
            other.login(0, "other1");
            other.importPrivateKey(0, "imported", true, key);
            assertArrayEquals(key.getEncoded(), other.getPrivateKey(0, "imported").getEncoded());
        }
    }

    @Test
    public void opensJdkPkcs12AndJks() throws Exception {
        // RSA and P-256 pairs are each stored by the JDK in both PKCS12 and JKS, giving four
        // files.
        for (KeyPair kp : new KeyPair[] { TestPki.rsa(), TestPki.ec("secp256r1") })
        for (String type : new String[] { "PKCS12", "JKS" }) {
            java.security.KeyStore jdk = java.security.KeyStore.getInstance(type);
            jdk.load(null, null);
            // The key password and the store password are both "jdkpass", which is the password
            // login is given.
            jdk.setKeyEntry("jdk", kp.getPrivate(), "jdkpass".toCharArray(), new java.security.cert.Certificate[] {
                    x509(cert(kp.getPublic().getEncoded(), null, KeyUsage.digitalSignature)) });
            File f = new File(tmp.getRoot(), "key." + type);
            try (java.io.OutputStream out = Files.newOutputStream(f.toPath())) {
                jdk.store(out, "jdkpass".toCharArray());
            }
            KeyStoreFactory factory = new KeyStoreFactory(ALGS);
            // JKS is opened from a path and PKCS12 from bytes, so both factory entry points are
            // covered.
            KeyStore ks = type.equals("JKS") ? factory.openKeyFile(f.getPath()) : factory.openKeyData(Files.readAllBytes(f.toPath()));
            if (type.equals("JKS"))
                assertThrows(KeyStoreLoginRequiredException.class, () -> ks.getPrivateKey(0, "jdk"));
            assertArrayEquals(kp.getPrivate().getEncoded(), login(ks, "jdkpass", "jdk", null).getEncoded());
        }
    }

    /**
     * Converts DER from cert into a JDK certificate object for the chains that setKeyEntry needs.
     */
    static java.security.cert.Certificate x509(byte[] der) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der));
    }

    /** A DSTU 4145 key as the library generates it (257 bits, PKCS#8 with little-endian key octets). */
    static PrivateKey dstuKey() {
        return ALGS.getSignerAlg(null, DSTU, 257, null);
    }

    static ASN1Sequence seq(byte[] der) {
        return ASN1Sequence.getInstance(der);
    }

    /**
     * Builds one PKCS#9-style attribute, SEQ {OID ATTR+tail, SET {value}}.
     */
    static DERSequence attr(String oidTail, ASN1Encodable value) {
        return new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(ATTR + oidTail), new DERSet(value) });
    }

    /**
     * The key container of DAT files and of DSTU keys in JKS: the signing key's PKCS#8 with [0]
     * attributes holding the key identifiers (.1, .5), the encryption key's curve (.2) and the
     * encryption key as a BIT STRING whose bit i is bit i of the key (.3).
     */
    static byte[] container(PrivateKey sign, PrivateKey enc, byte[] kidSign, byte[] kidEnc) throws Exception {
        // Both keys are PKCS#8: element 0 is the version, element 1 the algorithm identifier and
        // element 2 an OCTET STRING holding the key.
        ASN1Sequence s = seq(sign.getEncoded()), e = seq(enc.getEncoded());
        byte[] le = ASN1OctetString.getInstance(e.getObjectAt(2)).getOctets(), bits = new byte[le.length];
        // Reverses the bit order inside each byte while keeping byte order. For example,
        // le[0]=0x01 gives bits[0]=0x80, and le[0]=0x06 (bits 1 and 2) gives 0x60.
        for (int i = 0; i < le.length * 8; i++)
            if ((le[i / 8] >> (i % 8) & 1) != 0)
                bits[i / 8] |= 0x80 >>> (i % 8);
        // The curve comes from the encryption key's algorithm parameters, so the container needs
        // no second algorithm identifier.
        ASN1Encodable curve = AlgorithmIdentifier.getInstance(e.getObjectAt(1)).getParameters();
        // The signing key's version, algorithm and key octets are kept, and the attributes are
        // appended as an implicitly tagged [0].
        return new DERSequence(new ASN1Encodable[] { s.getObjectAt(0), s.getObjectAt(1), s.getObjectAt(2),
                new DERTaggedObject(false, 0, new DERSequence(new ASN1Encodable[] {
                        attr("1", new DEROctetString(kidSign)), attr("5", new DEROctetString(kidEnc)),
                        attr("2", curve), attr("3", new DERBitString(bits)) })) }).getEncoded();
    }

    @Test
    public void opensDstuKeyPairInJks() throws Exception {
        // Two independently generated keys, one for signing and one for encryption.
        PrivateKey sign = dstuKey(), enc = dstuKey();
        // Zero key identifiers are enough here, because the certificates arrive through the JKS
        // chain rather than through a folder lookup.
        byte[] plain = container(sign, enc, new byte[32], new byte[32]);
        // An anonymous PrivateKey lets the JDK store the container bytes as if they were the key's
        // PKCS#8 encoding.
        java.security.PrivateKey stored = new java.security.PrivateKey() {
            public String getAlgorithm() { return "DSTU4145"; }
            public String getFormat() { return "PKCS#8"; }
            public byte[] getEncoded() { return plain; }
        };
        java.security.KeyStore jdk = java.security.KeyStore.getInstance("JKS");
        jdk.load(null, null);
        // The chain lists the signing certificate first and the encryption certificate second.
        jdk.setKeyEntry("pair", stored, "jkspass".toCharArray(), new java.security.cert.Certificate[] {
                x509(cert(sign.getPublicKeyInfo(), null, KeyUsage.digitalSignature)),
                x509(cert(enc.getPublicKeyInfo(), null, KeyUsage.keyAgreement)) });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The store password differs from the entry password, and login is given the entry
        // password.
        jdk.store(out, "storepass".toCharArray());

        KeyStore ks = new KeyStoreJKS(out.toByteArray(), ALGS);
        // The single entry "pair" must appear as two labels, with suffix _s for the signing key
        // and _e for the encryption key.
        assertArrayEquals(new String[] { "pair_s", "pair_e" }, ks.enumLabels(0));
        assertArrayEquals(sign.getEncoded(), login(ks, "jkspass", "pair_s", null).getEncoded());
        assertArrayEquals(enc.getEncoded(), ks.getPrivateKey(0, "pair_e").getEncoded());
        // The encryption key must also sign, verified against a certificate taken from
        // getCertificates.
        assertSigns(ks.getPrivateKey(0, "pair_e"), ks.getCertificates(0, false, 2, null)[0]);
    }

    /** GOST 28147 keyed from the password as ZS2 keys it, with its S-box. */
    static Gost28147 zs2Cipher(String password) {
        // Derives the key from chained digests. h1 is the digest of the password, and its first 8
        // bytes become the sync. Five more rounds each hash the previous digest, so the cipher key
        // is the sixth digest.
        MessageDigestAlg md = ALGS.getDigestAlg(GOST34311, null, null);
        md.update(password.getBytes());
        byte[] h = md.getDigest(), sync = Arrays.copyOf(h, 8);
        for (int i = 0; i < 5; i++) {
            md.update(h);
            h = md.getDigest();
        }
        // The cipher uses the fixed table given to getVector and the key derived above.
        Gost28147 g = new Gost28147(Gost28147.getVector("400D9F7957C1ACF28ABED466E53B28134A6334ABE5D116CCB"
                + "D00F257799E882F7D11E942A7C3502C04FABB6E98D5863FD2A8E057FC13312FB5746B9E46CD098A"), h, false);
        // Sets the sync taken from the first digest; zs2Gost relies on this when it makes a second
        // cipher.
        g.SetSync(sync);
        return g;
    }

    /**
     * A ZS2 file: "QL", the key's length (32 bits, little-endian), the key, then the key identifier
     * as hex text after its length. The key is either PKCS#8 EncryptedPrivateKeyInfo (PBES2) or, in
     * the GOST form, an 8-byte GOST MAC and SEQ {0, algorithm, OCTET STRING {INTEGER key}}, all
     * encrypted with GOST 28147 in CFB mode.
     */
    static byte[] zs2(byte[] key, byte[] keyId) {
        // The identifier is stored as upper-case hex text. For example, {0x0A,0x1B,0x2C,0x3D}
        // becomes the 8 bytes "0A1B2C3D".
        byte[] kid = java.util.HexFormat.of().withUpperCase().formatHex(keyId).getBytes();
        // The 14 fixed bytes are 2 for "QL" plus three 4-byte little-endian ints: key length,
        // identifier length and a trailing zero. A 100-byte key with an 8-byte identifier
        // therefore gives 122 bytes.
        return ByteBuffer.allocate(14 + key.length + kid.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 'Q')
                .put((byte) 'L').putInt(key.length).put(key).putInt(kid.length).put(kid).putInt(0).array();
    }

    static byte[] zs2Gost(PrivateKey key, String password) throws Exception {
        ASN1Sequence p8 = seq(key.getEncoded());
        // PKCS#8 here holds the key little-endian, so the bytes are reversed for a big-endian
        // INTEGER. For example, {0x01,0x02} becomes {0x02,0x01}, which is 513; BigInteger(1, …)
        // keeps it positive.
        byte[] le = ASN1OctetString.getInstance(p8.getObjectAt(2)).getOctets().clone(), be = new byte[le.length];
        for (int i = 0; i < le.length; i++)
            be[i] = le[le.length - 1 - i];
        byte[] inner = new DERSequence(new ASN1Encodable[] { new ASN1Integer(0), p8.getObjectAt(1),
                new DEROctetString(new ASN1Integer(new BigInteger(1, be))) }).getEncoded();
        // The first 8 bytes are left empty for the MAC, which covers only the inner structure
        // after them.
        byte[] buf = new byte[8 + inner.length];
        System.arraycopy(inner, 0, buf, 8, inner.length);
        Gost28147 g = zs2Cipher(password);
        // The MAC is computed with the sync cleared and written into the reserved first 8 bytes.
        g.ClearSync();
        g.MAC(buf, 8, inner.length);
        g.GetMAC8(buf, 0);
        // A fresh cipher is used so that encryption starts from the password-derived sync rather
        // than from state left by MAC. The whole buffer, MAC included, is encrypted in place.
        zs2Cipher(password).M3Enc(buf, 0, buf.length);
        return buf;
    }

    @Test
    public void opensZs2AndChangesItsPassword() throws Exception {
        KeyPair rsa = TestPki.rsa();
        PrivateKey dstu = dstuKey();
        byte[] rsaKeyId = { 0x0A, 0x1B, 0x2C, 0x3D }, dstuKeyId = { 0x4E, 0x5F, 0x60, 0x71 };
        // The RSA key is wrapped as PBES2 with AES-256-CBC and HMAC-SHA256 under the same password
        // that the GOST form uses.
        byte[] pbes2 = new JcaPKCS8EncryptedPrivateKeyInfoBuilder(rsa.getPrivate()).build(
                new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
                        .setProvider(new BouncyCastleProvider())
                        .setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))
                        .build("zs2pass".toCharArray())).getEncoded();
        File dir = tmp.newFolder();
        // The certificates carry the same identifiers that the ZS2 files hold, which is what lets
        // findAssociatedCertificates in login match them.
        Files.write(new File(dir, "rsa.cer").toPath(), cert(rsa.getPublic().getEncoded(), rsaKeyId, KeyUsage.digitalSignature));
        Files.write(new File(dir, "dstu.cer").toPath(), cert(dstu.getPublicKeyInfo(), dstuKeyId, KeyUsage.digitalSignature));
        KeyStoreFactory factory = new KeyStoreFactory(ALGS);
        // One file per key form: PBES2 for RSA and GOST-encrypted for DSTU.
        for (byte[] file : new byte[][] { zs2(pbes2, rsaKeyId), zs2(zs2Gost(dstu, "zs2pass"), dstuKeyId) }) {
            // The same file name is rewritten on each pass, so the second pass cannot open the
            // first file.
            File f = new File(dir, "key.zs2");
            Files.write(f.toPath(), file);
            KeyStore ks = factory.openKeyFile(f.getPath());
            assertTrue(ks instanceof KeyStoreZS2);
            // A wrong password must be rejected both by login and by changePassword.
            assertThrows(KeyStoreInvalidPasswordException.class, () -> ks.login(0, "wrong"));
            assertThrows(KeyStoreInvalidPasswordException.class, () -> ks.changePassword(0, "wrong", "zs2new"));
            // A ZS2 file holds one key, exposed under the label "##0".
            PrivateKey key = login(ks, "zs2pass", "##0", dir);
            ks.changePassword(0, "zs2pass", "zs2new");
            // Without updateSlot, the new password must already be reflected in getEncoded, which
            // is checked by reopening from those bytes.
            KeyStore reopened = factory.openKeyData(ks.getEncoded(0));
            reopened.login(0, "zs2new");
            assertArrayEquals(key.getEncoded(), reopened.getPrivateKey(0, "##0").getEncoded());
        }
    }

    /**
     * A DAT file: SEQ {SEQ {1.3.6.1.4.1.19398.1.1.1.2, SEQ {OCTET STRING mac, OCTET STRING
     * padding}}, OCTET STRING container}: the container, padded to whole blocks, is encrypted with
     * GOST 28147 in ECB mode under 10000 rounds of GOST 34.311 over the password; the 4-byte MAC is
     * of the plain container.
     */
    static byte[] dat(byte[] container, String password) throws Exception {
        // The key comes from 10000 digests: one over the password, then 9999 over the previous
        // 32-byte result.
        Gost34311 h = new Gost34311(null, null, true);
        h.Hash(password.getBytes(), password.length());
        byte[] key = h.HashEnd();
        for (int i = 1; i < 10000; i++) {
            h.Hash(key, 32);
            key = h.HashEnd();
        }
        // ECB with the fixed table passed to getVector, keyed by the final digest.
        Gost28147 g = new Gost28147(Gost28147.getVector("400D9F37F1ECFEAE6AC2E5C37CEE671C346155183A0596C15B21B"
                + "3E0DEA1B938B7628BBAB11782CCC1F610B88DA30480EC8E21EC88EB9C65635F48D2B9FE3C9C"), key, false);
        // Pads to whole 8-byte blocks with zeros. For example, a 100-byte container becomes 104
        // bytes.
        byte[] buf = Arrays.copyOf(container, (container.length + 7) / 8 * 8), mac = new byte[4];
        g.ClearSync();
        // The MAC covers only the unpadded length, so the zero padding never affects it.
        g.MAC(buf, 0, container.length);
        g.GetMAC4(mac, 0);
        g.M1Enc(buf, 0, buf.length);
        // The ciphertext is split in two. Its first container.length bytes go to the outer OCTET
        // STRING and the rest go to the padding field; a 100-byte container leaves 4 bytes there.
        return new DERSequence(new ASN1Encodable[] {
                new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.3.6.1.4.1.19398.1.1.1.2"),
                        new DERSequence(new ASN1Encodable[] { new DEROctetString(mac),
                                new DEROctetString(Arrays.copyOfRange(buf, container.length, buf.length)) }) }),
                new DEROctetString(Arrays.copyOf(buf, container.length)) }).getEncoded();
    }

    @Test
    public void opensDatAndChangesItsPassword() throws Exception {
        PrivateKey sign = dstuKey(), enc = dstuKey();
        // Distinct identifiers, all 0x01 or all 0x02, make each certificate match only its own
        // key.
        byte[] kidSign = new byte[32], kidEnc = new byte[32];
        Arrays.fill(kidSign, (byte) 1);
        Arrays.fill(kidEnc, (byte) 2);
        File dir = tmp.newFolder(), f = new File(dir, "Key-6.dat");
        Files.write(new File(dir, "sign.cer").toPath(), cert(sign.getPublicKeyInfo(), kidSign, KeyUsage.digitalSignature));
        Files.write(new File(dir, "enc.cer").toPath(), cert(enc.getPublicKeyInfo(), kidEnc, KeyUsage.keyAgreement));
        Files.write(f.toPath(), dat(container(sign, enc, kidSign, kidEnc), "datpass"));

        KeyStoreFactory factory = new KeyStoreFactory(ALGS);
        KeyStore ks = factory.openKeyFile(f.getPath());
        assertTrue(ks instanceof KeyStoreDAT);
        assertArrayEquals(sign.getEncoded(), login(ks, "datpass", "##0", dir).getEncoded());
        // The encryption key is the second key, "##1", and its certificate is the keyAgreement one
        // found in the folder.
        PrivateKey encKey = ks.getPrivateKey(0, "##1");
        assertArrayEquals(enc.getEncoded(), encKey.getEncoded());
        assertSigns(encKey, ks.getCertificate(0, encKey));
        ks.changePassword(0, "datpass", "datnew");
        // updateSlot writes the new password back to the DAT file, which is then read from disk
        // rather than from the store.
        ks.updateSlot(0);
        KeyStore reopened = factory.openKeyData(Files.readAllBytes(f.toPath()));
        reopened.login(0, "datnew");
        assertArrayEquals(enc.getEncoded(), reopened.getPrivateKey(0, "##1").getEncoded());
    }

    @Test
    public void emptySlotHasNothingToSave() throws Exception {
        // Stores made without data accept a first password and a change, but hold no key.
        for (KeyStore ks : new KeyStore[] { new KeyStoreDAT(ALGS), new KeyStoreZS2(ALGS) }) {
            ks.changePassword(0, "", "first1");
            ks.login(0, "first1");
            ks.changePassword(0, "first1", "second2");
            // After logout, getEncoded must fail with KeyStoreInvalidOperationException because
            // there is nothing to write.
            ks.logout(0);
            assertThrows(KeyStoreInvalidOperationException.class, () -> ks.getEncoded(0));
        }
        // An empty JKS store refuses getEncoded even without any password set.
        assertThrows(KeyStoreInvalidOperationException.class, () -> new KeyStoreJKS(ALGS).getEncoded(0));
    }

    @Test
    public void maskInMissingFolderGivesNoSlots() throws Exception {
        // The mask points into a folder that does not exist, and every mask constructor must give
        // zero slots rather than throw.
        String mask = new File(tmp.getRoot(), "missing/*.key").getPath();
        for (KeyStore ks : new KeyStore[] { new KeyStorePKCS12(mask, ALGS), new KeyStoreZS2(mask, ALGS),
                new KeyStoreDAT(mask, ALGS), new KeyStoreJKS(mask, ALGS) })
            assertEquals(0, ks.enumSlots(false).length);
    }
}
