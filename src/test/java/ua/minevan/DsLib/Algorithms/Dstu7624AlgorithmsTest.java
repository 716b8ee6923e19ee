/*
 * Checks the DSTU 7564 digest and MAC, the DSTU 7624 content ciphers, CMAC, key wraps and X9.17
 * generator as InternationalAlgFactory builds them from OIDs. Results are compared with
 * BouncyCastle where it has a counterpart, and otherwise shown by round trips and tamper checks.
 * Several tests reuse one digest or MAC object, so getDigest must leave it ready for the next
 * message.
 */
package ua.minevan.DsLib.Algorithms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.crypto.digests.DSTU7564Digest;
import org.bouncycastle.crypto.engines.DSTU7624Engine;
import org.bouncycastle.crypto.macs.DSTU7564Mac;
import org.bouncycastle.crypto.macs.DSTU7624Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import ua.minevan.DsLib.Utils.DerEncoder;

/** The DSTU 7564/7624 algorithms through the algorithm factory, as the library takes them. */
public class Dstu7624AlgorithmsTest {
	private final CryptoAlgorithmFactory algs = new InternationalAlgFactory();
	/**
	 * Block and key bit sizes; the index plus one is the last arc of the cipher and CMAC OIDs.
	 */
	private static final int[][] SIZES = { { 128, 128 }, { 256, 256 }, { 512, 512 }, { 128, 256 }, { 256, 512 } };

	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (seed + i * 7);
		return b;
	}

	/** Empty, short, one whole 64-byte block and several blocks, on one digest object. */
	@Test
	public void kupynaDigestAgreesWithBouncyCastle() {
		for (int bits : new int[] { 256, 384, 512 }) {
			// The last arc is bits/128 − 1: 256 gives 1, 384 gives 2, 512 gives 3.
			MessageDigestAlg md = algs.getDigestAlg("1.2.804.2.1.1.1.1.2.2." + (bits / 128 - 1), null, null);
			for (int len : new int[] { 0, 5, 64, 300 }) {
				byte[] m = bytes(len, 1), ref = new byte[bits / 8];
				DSTU7564Digest bc = new DSTU7564Digest(bits);
				bc.update(m, 0, len);
				bc.doFinal(ref, 0);
				// The message is split in half; for length 0 both updates are empty, and the
				// result must still be the digest of the empty message.
				md.update(m, 0, len / 2);
				md.update(m, len / 2, len - len / 2);
				// The same md serves every length, so getDigest must reset it after each result.
				assertArrayEquals(ref, md.getDigest());
			}
		}
	}

	/** PBKDF2 (PasswordBasedPBES2) takes one keyed MAC object many times. */
	@Test
	public void kupynaMacAgreesWithBouncyCastleOnEachUse() {
		for (int bits : new int[] { 256, 384, 512 }) {
			byte[] key = bytes(bits / 8, 3), m = bytes(100, 1), ref = new byte[bits / 8];
			DSTU7564Mac bc = new DSTU7564Mac(bits);
			bc.init(new KeyParameter(key));
			bc.update(m, 0, m.length);
			bc.doFinal(ref, 0);
			// The last arc here is bits/128 + 2: 256 gives 4, 384 gives 5, 512 gives 6.
			MessageDigestAlg mac = algs.getHmacAlg("1.2.804.2.1.1.1.1.2.2." + (bits / 128 + 2), null, key);
			// The second pass matches only if getDigest restores the keyed starting state.
			for (int i = 0; i < 2; i++) {
				mac.update(m);
				assertArrayEquals(ref, mac.getDigest());
			}
		}
	}

	/** ECB, CTR, CFB, CBC with padding, OFB; data of whole blocks and not, given in two calls. */
	@Test
	public void contentEncryptionRoundTripsInEachMode() {
		for (int z = 0; z < SIZES.length; z++) {
			int[] s = SIZES[z];
			int bs = s[0] / 8;
			// DER by hand: a SEQUENCE holding one OCTET STRING of bs bytes. Because bs + 2 is at
			// most 66, single-byte short-form lengths are enough.
			byte[] params = new byte[bs + 4];
			params[0] = 0x30;
			params[1] = (byte) (bs + 2);
			params[2] = 0x04;
			params[3] = (byte) bs;
			System.arraycopy(bytes(bs, 40), 0, params, 4, bs);
			byte[] key = bytes(s[1] / 8, 2);
			for (int mode : new int[] { 1, 2, 3, 5, 6 }) {
				for (int extra : new int[] { 0, 5 }) {
					// The output has one spare block for padding; extra 0 gives whole blocks, and
					// extra 5 gives a trailing partial block.
					byte[] m = bytes(3 * bs + extra, 1), c = new byte[m.length + bs];
					String oid = "1.2.804.2.1.1.1.1.1.3." + mode + "." + (z + 1);
					ContentEncryptionAlg enc = algs.getEncryptionAlg(oid, params, key);
					// The first call takes exactly one block, and encryptFinal takes the rest,
					// writing after what came before.
					int n = enc.encrypt(m, 0, bs, c, 0);
					n += enc.encryptFinal(m, bs, m.length - bs, c, n);
					// The first ciphertext block must differ from the plaintext, which shows the
					// data were actually encrypted.
					assertFalse(Arrays.equals(Arrays.copyOf(m, bs), Arrays.copyOf(c, bs)));
					ContentEncryptionAlg dec = algs.getEncryptionAlg(oid, params, key);
					byte[] p = new byte[n];
					// A new object decrypts everything in one final call, from the same params and
					// key.
					int k = dec.decryptFinal(c, 0, n, p, 0);
					// ECB leaves a tail shorter than a block out
					assertEquals(mode == 1 ? 3 * bs : m.length, k);
					assertArrayEquals(Arrays.copyOf(m, k), Arrays.copyOf(p, k));
				}
			}
		}
	}

	@Test
	public void cmacAgreesWithBouncyCastleOnEachUse() {
		for (int z = 0; z < SIZES.length; z++) {
			int[] s = SIZES[z];
			int bs = s[0] / 8;
			// Two whole blocks, split after 3 bytes so the first call ends inside a block.
			byte[] key = bytes(s[1] / 8, 4), m = bytes(2 * bs, 1), ref = new byte[bs];
			DSTU7624Mac bc = new DSTU7624Mac(s[0], s[0]);
			bc.init(new KeyParameter(key));
			bc.update(m, 0, m.length);
			bc.doFinal(ref, 0);
			MessageDigestAlg mac = algs.getMacingAlg("1.2.804.2.1.1.1.1.1.3.4." + (z + 1), null, key);
			for (int i = 0; i < 2; i++) {
				mac.update(m, 0, 3);
				mac.update(m, 3, m.length - 3);
				assertArrayEquals(ref, mac.getDigest());
			}
		}
	}

	/**
	 * The seeded generator gives X9.17 blocks, R = E(E(DT) ^ V); addSeed changes the stream; the
	 * factory's generators differ from each other.
	 */
	@Test
	public void prngGivesX917BytesAndTakesSeed() {
		// The expected first output, R = E(E(DT) xor seed), is worked out directly with
		// BouncyCastle's engine using the 256-bit key.
		byte[] key = bytes(32, 1), dt = bytes(16, 2), seed = bytes(16, 3), r = new byte[16];
		DSTU7624Engine e = new DSTU7624Engine(128);
		e.init(true, new KeyParameter(key));
		e.processBlock(dt, 0, r, 0);
		for (int i = 0; i < 16; i++)
			r[i] ^= seed[i];
		e.processBlock(r, 0, r, 0);

		// Each generator gets its own copy of key and DT, so neither sees changes the other makes
		// to those arrays.
		Random g = new PrngX917with7624(128, 256, 16, key.clone(), dt.clone(), seed);
		Random twin = new PrngX917with7624(128, 256, 16, key.clone(), dt.clone(), seed);
		byte[] a = new byte[16], b = new byte[16];
		g.nextBytes(a);
		assertArrayEquals(r, a);
		((PrngX917with7624) g).addSeed(bytes(10, 5));
		g.nextBytes(a);
		twin.nextBytes(b);
		twin.nextBytes(b);
		assertFalse(Arrays.equals(a, b));

		// Two generators from the factory must not produce the same first 16 bytes.
		algs.getRandomNumberAlg(true, 16, null).nextBytes(a);
		algs.getRandomNumberAlg(true, 16, null).nextBytes(b);
		assertFalse(Arrays.equals(a, b));
	}

	/** Both DSTU 7624 key wraps (KW with each size, and wrap11): round trip, and a changed byte refused. */
	@Test
	public void keyWrapsRoundTripAndRefuseChangedData() {
		byte[] zAgree = bytes(32, 9), ukm = bytes(64, 8), cek = bytes(32, 7);
		for (String enc : new String[] { "1.2.804.2.1.1.1.1.1.3.10.1", "1.2.804.2.1.1.1.1.1.3.10.2",
				"1.2.804.2.1.1.1.1.1.3.10.3", "1.2.804.2.1.1.1.1.1.3.10.4", "1.2.804.2.1.1.1.1.1.3.10.5",
				"1.2.804.2.1.1.1.1.1.3.11" }) {
			// The wrap params are a DER SEQUENCE holding only the chosen wrap OID.
			DerEncoder e = new DerEncoder();
			e.SeqBegin();
			e.addOid(enc);
			e.SeqEnd();
			SymmetricWrappingAlg kw = algs.getSymmetricWrappingAlg("1.2.804.2.1.1.1.1.3.7", e.getEncoded(), zAgree, ukm, 0);
			byte[] wrapped = kw.wrap(cek);
			assertArrayEquals(enc, cek, kw.unwrap(wrapped));
			wrapped[wrapped.length / 2] ^= 1;
			// A changed byte must make unwrap return null rather than a wrong key.
			assertNull(enc, kw.unwrap(wrapped));
		}
	}
}
