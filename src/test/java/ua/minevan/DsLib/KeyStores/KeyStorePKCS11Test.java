/*
 * Runs the PKCS#11 key store against a SoftHSM2 token created before any test. token() writes the
 * config, initialises the token with softhsm2-util, opens the store through KeyStoreFactory and
 * logs in once. All tests share that store, slot and login, so a test that logs out or changes the
 * PIN must leave the original PIN working and the slot logged in. Keys generated on the token are
 * certified by an RSA CA key kept in memory. cmsJobs checks that such a key signs a CMS message
 * and opens one enveloped to its certificate.
 */
package ua.minevan.DsLib.KeyStores;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.KeyAgreement;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CmsEnveloped;
import ua.minevan.DsLib.CmsSigned;
import ua.minevan.DsLib.TestPki;
import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * The PKCS#11 key store on a SoftHSM2 token made in a temporary folder. Surefire points
 * SOFTHSM2_CONF at a file that this test writes before the module is loaded.
 */
public class KeyStorePKCS11Test {
	static final String PIN = "Тарас-1861", LIB = "/usr/lib/softhsm/libsofthsm2.so";
	static CryptoAlgorithmFactory algs = new InternationalAlgFactory();
	static KeyPair ca;
	static KeyStore ks;
	static int slot;

	@BeforeClass
	public static void token() throws Exception {
		Path dir = Files.createTempDirectory("softhsm");
		// The module reads this file through SOFTHSM2_CONF, so it must be written before the store
		// loads; tokens then live in the temporary folder.
		Files.write(Paths.get(System.getenv("SOFTHSM2_CONF")), ("directories.tokendir = " + dir
				+ "\nobjectstore.backend = file\nlog.level = ERROR\n").getBytes());
		// --free puts the token in the first free slot, and inheritIO sends the tool's output to
		// the test log.
		Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "DsLibTest",
				"--so-pin", "12345678", "--pin", PIN).inheritIO().start();
		// A nonzero exit means no token was made, and every test would fail later on.
		assertEquals(0, p.waitFor());
		// The key file string selects the PKCS11 store and the module to load.
		ks = new KeyStoreFactory(algs).openKeyFile("?KS=PKCS11&libs=" + LIB);
		// The slot is looked up by the label given to softhsm2-util.
		slot = ks.findSlot("DsLibTest");
		ks.login(slot, PIN);
		ca = TestPki.rsa();
	}

	/** A certificate from the CA for the token key. */
	static Certificate certify(PrivateKey key, String cn) throws Exception {
		byte[] spki = key.getPublicKeyInfo();
		// The JDK key type is chosen from the name prefix, so RSA keys must be certified under a
		// name starting with RSA.
		PublicKey pub = KeyFactory.getInstance(cn.startsWith("RSA") ? "RSA" : "EC").generatePublic(new X509EncodedKeySpec(spki));
		// The nanoTime serial keeps repeated certificates from the same CA distinct.
		X509v3CertificateBuilder b = TestPki.builder("CN=CA", "CN=" + cn, BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), pub);
		// One certificate allows signing, key encipherment and key agreement, so it serves both
		// the signing and the enveloping in cmsJobs.
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyAgreement));
		b.addExtension(Extension.subjectKeyIdentifier, false, TestPki.ext().createSubjectKeyIdentifier(pub));
		return new Certificate(TestPki.sign(b, ca.getPrivate()));
	}

	/** A CMS signature by signer that verifies, and a message enveloped to cert that decryptor opens. */
	static void cmsJobs(PrivateKey signer, PrivateKey decryptor, Certificate cert) throws Exception {
		byte[] data = "token data".getBytes();
		CmsSigned s = new CmsSigned(true);
		s.addSigner(cert.getEncoded(), signer);
		s.addCertificate(cert.getEncoded());
		s.update(data);
		CmsSigned r = new CmsSigned(s.getEncoded());
		// No outside store is given; the signer certificate comes from the message, which it was
		// added to above.
		r.verifyBegin(algs, null);
		assertTrue(r.verifyAll());
		CmsEnveloped e = new CmsEnveloped(true);
		e.addRecipient(cert.getEncoded(), 0);
		e.update(data);
		// There is a single recipient, so its index is 0.
		assertArrayEquals(data, new CmsEnveloped(e.getEncoded(algs)).decrypt(0, decryptor, algs));
	}

	@Test
	public void slotsAndLogin() throws Exception {
		assertTrue(Arrays.stream(ks.enumSlots(true)).anyMatch(i -> i == slot));
		SlotInfo si = ks.getSlotInfo(slot);
		assertEquals("DsLibTest", si.label);
		// Both 2222 and 9999 meet this minimum of 4, so the wrong-PIN login below fails on the
		// value and not on the length.
		assertEquals(4, si.minPasswordLength);
		// After logging out, a wrong PIN throws KeyStoreInvalidPasswordException and the correct
		// one logs in again.
		ks.logout(slot);
		assertFalse(ks.isLoggedIn(slot));
		try {
			ks.login(slot, "9999");
			fail();
		} catch (KeyStoreInvalidPasswordException e) { }
		ks.login(slot, PIN);
		assertTrue(ks.isLoggedIn(slot));
	}

	@Test
	public void changePassword() throws Exception {
		// Each change is made while logged in, and the final call restores PIN so the other tests
		// can still log in.
		ks.changePassword(slot, PIN, "2222");
		ks.logout(slot);
		try {
			ks.login(slot, PIN);
			fail();
		} catch (KeyStoreInvalidPasswordException e) { }
		ks.login(slot, "2222");
		ks.changePassword(slot, "2222", "Леся-1871");
		ks.logout(slot);
		ks.login(slot, "Леся-1871");
		ks.changePassword(slot, "Леся-1871", PIN);
	}

	@Test
	public void rsaKey() throws Exception {
		// no label: the store makes one
		PrivateKey key = ks.generatePrivateKey(slot, null, true, "1.2.840.113549.1.1.1", 2048, null);
		// The digest is set on key before it is cloned.
		key.setDigestAlg("2.16.840.1.101.3.4.2.1", null);
		Certificate cert = certify(key, "RSA token key");
		ks.setCertificate(slot, key, cert);
		// Filtering by the RSA OID prefix finds exactly the one RSA certificate on the token.
		assertEquals(1, ks.getCertificates(slot, true, 0, "1.2.840.113549").length);
		assertEquals(slot, ks.findSlot(cert));
		// a copy keeps the key's digest
		cmsJobs(key.clone(), ks.getPrivateKey(slot, cert), cert);
	}

	@Test
	public void ecKey() throws Exception {
		// The label given here is the one getPrivateKey looks the key up by below.
		PrivateKey key = ks.generatePrivateKey(slot, "ec key", true, "1.2.840.10045.2.1", 256, null);
		Certificate cert = certify(key, "EC token key");
		ks.setCertificate(slot, key, cert);
		PrivateKey byLabel = ks.getPrivateKey(slot, "ec key");

		// ECDH against an ephemeral key, checked by the JDK
		KeyPair eph = TestPki.ec("secp256r1");
		// The last 65 bytes of a P-256 SubjectPublicKeyInfo are the uncompressed point: 0x04, then
		// X and Y of 32 bytes each.
		byte[] e = eph.getPublic().getEncoded(), point = Arrays.copyOfRange(e, e.length - 65, e.length);
		KeyAgreement ka = KeyAgreement.getInstance("ECDH");
		ka.init(eph.getPrivate());
		// The JDK side uses the token key's public half read from getPublicKeyInfo.
		ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key.getPublicKeyInfo())), true);
		// The token derives the same secret from the ephemeral point alone.
		assertArrayEquals(ka.generateSecret(), byLabel.agreementCreateSecret(point, 0));

		// The key found by label signs, and a clone of it decrypts.
		cmsJobs(byLabel, byLabel.clone(), cert);
	}

	@Test
	public void deleteKeyEntry() throws Exception {
		PrivateKey key = ks.generatePrivateKey(slot, "gone", true, "1.2.840.10045.2.1", 256, null);
		Certificate cert = certify(key, "EC gone");
		ks.setCertificate(slot, key, cert);
		// The key is deleted through the object found by its certificate.
		ks.deleteKeyEntry(slot, ks.getPrivateKey(slot, cert));
		for (Certificate c : ks.getCertificates(slot, false, 0, null))
			assertFalse(Arrays.equals(cert.getEncoded(), c.getEncoded()));
		try {
			// The label lookup throws KeyStoreNotFoundException once the key is gone.
			ks.getPrivateKey(slot, "gone");
			fail();
		} catch (KeyStoreNotFoundException e) { }
	}

	@Test
	public void certificatesFromFolder() throws Exception {
		PrivateKey key = ks.generatePrivateKey(slot, "in folder", true, "1.2.840.10045.2.1", 256, null);
		PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key.getPublicKeyInfo()));
		X509v3CertificateBuilder b = TestPki.builder("CN=CA", "CN=in folder", BigInteger.ONE, new Date(), new Date(), pub);
		// The subject key id is the token's own key identifier, which is how the folder search
		// links the file to the key.
		b.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(ks.getKeyIdentifier(slot, "in folder")));
		Path dir = Files.createTempDirectory("certs");
		Files.write(dir.resolve("k.cer"), TestPki.sign(b, ca.getPrivate()));
		// a store that has not listed its slots yet
		KeyStore fresh = new KeyStorePKCS11(LIB, algs);
		// Exactly one certificate in the folder matches a key in the slot.
		assertEquals(1, fresh.findAssociatedCertificates(slot, dir.toString()));
		// With no transport and no address, the CMP lookup finds nothing and returns 0.
		assertEquals(0, new KeyStorePKCS11(LIB, algs).findAssociatedCertificatesByCMP(slot, null, null));
	}

	@Test
	public void dstuBigEndianSearchPoint() throws Exception {
		// Builds a sequence of an algorithm sequence holding the DSTU OID and a bit string holding
		// the point.
		DerEncoder e = new DerEncoder();
		e.SeqBegin();
		e.SeqBegin();
		e.addOid("1.2.804.2.1.1.1.1.3.1.1.1.1");
		e.SeqEnd();
		// Five bytes, 0 unused bits.
		e.addBitstring(new byte[] {4, 3, 1, 2, 3}, 5, 0);
		e.SeqEnd();
		// the token holds the point little-endian
		assertArrayEquals(new byte[] {4, 3, 3, 2, 1}, ((KeyStorePKCS11) ks).extractKeySearchAttribute(e.getEncoded()).value);
	}
}
