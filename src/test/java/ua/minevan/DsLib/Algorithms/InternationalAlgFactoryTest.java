/*
 * Checks InternationalAlgFactory's verifiers, key wraps, AES modes, CMAC, HMAC and PBES2 against
 * the JDK and BouncyCastle. Keys are made once, in keys(), and wrapped in certificates issued by
 * the RSA key through TestPki. Each test gets an algorithm object from an OID, runs it, and
 * compares the bytes or verdict with an independent implementation. Some tests then rebuild the
 * object from the params it wrote, to show those params are enough to decrypt.
 */
package ua.minevan.DsLib.Algorithms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeWrapEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.TestPki;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;

/** InternationalAlgFactory as the CMS, key store and certificate code call it, checked against JDK and BouncyCastle. */
public class InternationalAlgFactoryTest {
	/**
	 * BouncyCastle is passed to each call directly, not installed, so the JDK's own providers
	 * serve every other lookup.
	 */
	private static final Provider BC = new BouncyCastleProvider();
	private static final InternationalAlgFactory f = new InternationalAlgFactory();
	private static KeyPair rsa, p256, bp256;

	@BeforeClass
	public static void keys() throws Exception {
		rsa = TestPki.rsa();
		p256 = TestPki.ec("secp256r1");
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
		g.initialize(new ECGenParameterSpec("brainpoolP256r1"));
		bp256 = g.generateKeyPair();
	}

	/**
	 * Issues a one-day certificate for kp's public key, signed by the RSA key, so the factory
	 * finds the public key inside it.
	 */
	private static Certificate cert(KeyPair kp) throws Exception {
		Date now = new Date();
		return new Certificate(TestPki.sign(TestPki.builder("CN=Test CA", "CN=Test", BigInteger.TEN, now,
				new Date(now.getTime() + 86400000L), kp.getPublic()), rsa.getPrivate()));
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 13 + 5);
		return b;
	}

	@Test
	public void verifiesSignaturesOfIndependentSigners() throws Exception {
		PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
		AlgorithmParameters pssParams = AlgorithmParameters.getInstance("RSASSA-PSS");
		pssParams.init(pss);
		// Rows with a digest OID pair it with the key's own algorithm OID (the same OIDs
		// CertificateTest reads from EC and RSA certificates), so the digest comes from the
		// separate OID.
		Object[][] cases = { // JCA name, provider, key, digest OID, signature OID, signature params
				{ "SHA256withECDSA", null, p256, null, "1.2.840.10045.4.3.2", null },
				{ "SHA384withECDSA", BC, bp256, null, "1.2.840.10045.4.3.3", null },
				{ "SHA256withECDSA", BC, bp256, "2.16.840.1.101.3.4.2.1", "1.2.840.10045.2.1", null },
				{ "SHA256withRSA", null, rsa, null, "1.2.840.113549.1.1.11", null },
				{ "SHA3-256withRSA", null, rsa, "2.16.840.1.101.3.4.2.8", "1.2.840.113549.1.1.1", null },
				{ "RSASSA-PSS", null, rsa, null, "1.2.840.113549.1.1.10", pssParams.getEncoded() } };
		byte[] data = bytes(1000);
		for (Object[] c : cases) {
			KeyPair kp = (KeyPair) c[2];
			Signature s = c[1] == null ? Signature.getInstance((String) c[0]) : Signature.getInstance((String) c[0], (Provider) c[1]);
			// PSS needs its parameters on the JDK signer too, so the signature matches the encoded
			// params the verifier gets.
			if (c[5] != null)
				s.setParameter(pss);
			s.initSign(kp.getPrivate());
			s.update(data);
			byte[] sig = s.sign();
			Certificate cert = cert(kp);
			// The second pass runs after the last byte is flipped and must fail. The byte is
			// flipped again after that pass, so data are back to their original form for the next
			// row.
			for (int changed = 0; changed < 2; changed++) {
				MessageVerifierAlg v = f.getVerifierAlg((String) c[3], null, (String) c[4], (byte[]) c[5], cert);
				// The data go in through both update forms, split at byte 500.
				v.update(data, 0, 500);
				v.update(Arrays.copyOfRange(data, 500, 1000));
				assertEquals(c[0] + " " + c[4], changed == 0, v.verify(sig));
				data[999] ^= 1;
			}
		}
	}

	@Test
	public void wrapsContentKeyToRsaAndEcCertificates() throws Exception {
		byte[] key = bytes(32);
		KeyWrapAlg w = f.getWrapAlg(0, cert(rsa), "2.16.840.1.101.3.4.1.42");
		assertTrue(w.wrap(key));
		assertNull(w.getEphemeralKey()); // a key-transport recipient
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		// The wrapped key must decrypt with RSA PKCS#1 v1.5 and the plain private key.
		assertArrayEquals(key, c.doFinal(w.getWrappedKey()));

		for (KeyPair kp : new KeyPair[] { p256, bp256 }) {
			w = f.getWrapAlg(0, cert(kp), "2.16.840.1.101.3.4.1.42");
			assertTrue(w.wrap(key));
			// The private key goes in as its PKCS#8 encoding, and its decryptSessionKey takes the
			// wrap's OID, params and ephemeral key to recover the content key.
			PrivateKey pk = f.getSignerAlg(kp.getPrivate().getEncoded(), null, 0, null);
			assertArrayEquals(key, pk.decryptSessionKey(w.getOid(), w.getParams(), w.getWrappedKey(),
					"1.2.840.10045.2.1", w.getEphemeralKey(), null));
		}
	}

	/** RFC 3217 3DES key wrap of an ECDH recipient; a length that is not a multiple of 8 comes back zero padded. */
	@Test
	public void des3KeyWrapAgreesWithBouncyCastle() throws Exception {
		byte[] params = { 0x30, 0x0F, 0x06, 0x0B, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 9, 0x10, 3, 6, 5, 0 };
		// The 20 bytes are the agreed secret; the wrapping object is cast so the test can read the
		// key-encryption key it derived.
		SymmetricWrappingDes3 w = (SymmetricWrappingDes3) f.getSymmetricWrappingAlg("1.3.133.16.840.63.0.2", params, bytes(20), null, 0);
		byte[] wrapped = w.wrap(bytes(24));
		DESedeWrapEngine ref = new DESedeWrapEngine();
		ref.init(false, new KeyParameter(w.kekOctets));
		// BouncyCastle's RFC 3217 unwrap, using that same key-encryption key, must recover the 24
		// bytes.
		assertArrayEquals(bytes(24), ref.unwrap(wrapped, 0, wrapped.length));
		assertArrayEquals(bytes(24), w.unwrap(wrapped));
		// 20 bytes come back as 24, the next multiple of 8, with four zeros at the end.
		assertArrayEquals(Arrays.copyOf(bytes(20), 24), w.unwrap(w.wrap(bytes(20))));
	}

	/** Key and IV generated by the factory, as for a new enveloped message; then decrypted from its params. */
	@Test
	public void aesModesAgreeWithJdk() throws Exception {
		String[][] modes = { { "2.16.840.1.101.3.4.1.1", "ECB/NoPadding" }, { "2.16.840.1.101.3.4.1.2", "CBC/PKCS5Padding" },
				{ "2.16.840.1.101.3.4.1.4", "CFB/NoPadding" }, { "2.16.840.1.101.3.4.1.21", "ECB/NoPadding" },
				{ "2.16.840.1.101.3.4.1.22", "CBC/PKCS5Padding" }, { "2.16.840.1.101.3.4.1.24", "CFB/NoPadding" },
				{ "2.16.840.1.101.3.4.1.41", "ECB/NoPadding" }, { "2.16.840.1.101.3.4.1.42", "CBC/PKCS5Padding" },
				{ "2.16.840.1.101.3.4.1.44", "CFB/NoPadding" }, { "0.4.0.127.0.7.2.2.4.4", "CBC/NoPadding" } };
		byte[] data = bytes(48);
		for (String[] m : modes) {
			// Null params and key make the factory generate both, as for a new message.
			ContentEncryptionAlg enc = f.getEncryptionAlg(m[0], null, null);
			// 48 bytes of data plus up to 16 bytes of PKCS#5 padding fit in 64.
			byte[] ct = new byte[64];
			int n = enc.encryptFinal(data, 0, data.length, ct, 0);
			byte[] params = enc.getParams();
			Cipher jdk = Cipher.getInstance("AES/" + m[1]);
			SecretKeySpec k = new SecretKeySpec(enc.getKeyOctets(), "AES");
			if (params == null)
				jdk.init(Cipher.ENCRYPT_MODE, k);
			else
				jdk.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(params, params[0] == 4 ? 2 : 4, 16));
			assertArrayEquals(m[0], jdk.doFinal(data), Arrays.copyOf(ct, n));

			ContentEncryptionAlg dec = f.getEncryptionAlg(m[0], params, enc.getKeyOctets());
			// Decryption works in place in ct and returns the plaintext length, 48.
			assertEquals(m[0], data.length, dec.decryptFinal(ct, 0, n));
			assertArrayEquals(m[0], data, Arrays.copyOf(ct, data.length));
		}
	}

	/** Empty, one-block and longer messages; each MAC object is used twice, as PBKDF2 uses it. */
	@Test
	public void cmacAndHmacAgreeWithReferences() throws Exception {
		byte[] key = bytes(32);
		int[] lengths = { 0, 16, 37 };
		String[] cmacOids = { "2.16.840.1.101.3.4.1.2", "2.16.840.1.101.3.4.1.22", "2.16.840.1.101.3.4.1.42" };
		for (int i = 0; i < 3; i++) {
			MessageDigestAlg mac = f.getMacingAlg(cmacOids[i], null, key);
			for (int len : lengths) {
				CMac ref = new CMac(AESEngine.newInstance());
				// The three OIDs take 16, 24 and 32 key bytes; the factory is given all 32 and
				// must use only the leading ones.
				ref.init(new KeyParameter(key, 0, 16 + 8 * i));
				ref.update(bytes(len), 0, len);
				byte[] r = new byte[16];
				ref.doFinal(r, 0);
				mac.update(bytes(len));
				// The factory's CMAC is the first 8 bytes of the full 16-byte tag.
				assertArrayEquals(cmacOids[i] + " " + len, Arrays.copyOf(r, 8), mac.getDigest());
			}
		}
		String[][] hmacs = { { "1.2.840.113549.2.7", "HmacSHA1" }, { "1.2.840.113549.2.9", "HmacSHA256" },
				{ "1.2.840.113549.2.10", "HmacSHA384" }, { "1.2.840.113549.2.11", "HmacSHA512" },
				{ "2.16.840.1.101.3.4.2.14", "HmacSHA3-256" } };
		for (String[] h : hmacs) {
			// A 200-byte key is longer than each hash's block, so HMAC must first hash the key.
			for (byte[] k : new byte[][] { key, bytes(200) }) {
				MessageDigestAlg mac = f.getHmacAlg(h[0], null, k);
				Mac ref = Mac.getInstance(h[1]);
				ref.init(new SecretKeySpec(k, h[1]));
				for (int len : lengths) {
					// For length 0 no update is made, so a fresh or just-reset MAC must give the
					// tag of the empty message.
					if (len > 0)
						mac.update(bytes(len));
					assertArrayEquals(h[1] + " " + len, ref.doFinal(bytes(len)), mac.getDigest());
				}
			}
		}
	}

	/** Encrypted as a PKCS#12 store writes a shrouded key, decrypted from the written params as it reads one. */
	@Test
	public void pbes2RoundTrip() throws Exception {
		byte[] salt = bytes(16), data = bytes(100);
		PasswordBasedAlg pbe = f.getPasswordBasedAlg("pässwörd", "1.2.840.113549.1.5.13", salt, 1000,
				"1.2.840.113549.2.9", "2.16.840.1.101.3.4.1.42");
		ContentEncryptionAlg enc = pbe.getEncryptor();
		// Matching the JDK's PBKDF2 key shows the non-ASCII password is turned into bytes the same
		// way.
		byte[] jdkKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(new PBEKeySpec("pässwörd".toCharArray(), salt, 1000, 256)).getEncoded();
		assertArrayEquals(jdkKey, enc.getKeyOctets());
		byte[] ct = new byte[132];
		int n = enc.encryptFinal(data, 0, data.length, ct, 0);

		// Only the password and the params written by the first object are given, as when reading
		// the store back.
		PasswordBasedAlg back = f.getPasswordBasedAlg("pässwörd", "1.2.840.113549.1.5.13", pbe.getParams());
		// Decryption works in place and returns the 100-byte plaintext length.
		assertEquals(data.length, back.getEncryptor().decryptFinal(ct, 0, n));
		assertArrayEquals(data, Arrays.copyOf(ct, data.length));
	}
}
