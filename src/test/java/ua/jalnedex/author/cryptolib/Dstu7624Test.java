/*
 * Checks Dstu7624's CTR, CFB, OFB, padded CBC, MAC and key wrap against BouncyCastle's DSTU 7624
 * classes, for every block and key size in SIZES. Each Dstu7624 instance is reused across modes,
 * so SetIV must come before each mode to restart its chaining state. Data are fed in two calls
 * that split the first block, so partial-block state must carry over between calls.
 */
package ua.jalnedex.author.cryptolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.DSTU7624Engine;
import org.bouncycastle.crypto.engines.DSTU7624WrapEngine;
import org.bouncycastle.crypto.macs.DSTU7624Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.KCTRBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

/** Dstu7624's own modes, MAC and key wrap against BouncyCastle's, for every block/key size. */
public class Dstu7624Test {
	/**
	 * Pairs of block size and key size in bits; every pair gives one run of each test.
	 */
	static final int[][] SIZES = { { 128, 128 }, { 128, 256 }, { 256, 256 }, { 256, 512 }, { 512, 512 } };

	/**
	 * Fixed, repeatable bytes: byte i is seed + 7i, truncated, so different seeds give different
	 * keys, IVs and messages.
	 */
	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (seed + i * 7);
		return b;
	}

	/**
	 * Runs a BouncyCastle stream-mode cipher over the whole message in one call, as the reference
	 * output.
	 */
	private static byte[] run(StreamCipher c, byte[] m) {
		byte[] out = new byte[m.length];
		c.processBytes(m, 0, m.length, out, 0);
		return out;
	}

	/** The data go in two calls that split a block, so partial blocks are carried over. */
	@Test
	public void modesAndMacAgreeWithBouncyCastle() throws Exception {
		for (int[] s : SIZES) {
			int bs = s[0] / 8;
			// The message is 3 blocks plus 5 bytes, so every mode ends on a partial block; with bs
			// = 16 that is 53 bytes.
			byte[] key = bytes(s[1] / 8, 5), iv = bytes(bs, 16), m = bytes(3 * bs + 5, 1);
			ParametersWithIV p = new ParametersWithIV(new KeyParameter(key), iv);
			Dstu7624 d = new Dstu7624(s[0], s[1], key);

			KCTRBlockCipher ctr = new KCTRBlockCipher(new DSTU7624Engine(s[0]));
			ctr.init(true, p);
			byte[] x = m.clone();
			d.SetIV(iv, 0);
			// The first call stops 7 bytes in, inside the first block for every block size, so the
			// second call must resume mid-block.
			d.EncryptCTR(x, 0, 7);
			d.EncryptCTR(x, 7, m.length - 7);
			assertArrayEquals(run(ctr, m), x);

			CFBBlockCipher cfb = new CFBBlockCipher(new DSTU7624Engine(s[0]), s[0]);
			cfb.init(true, p);
			x = m.clone();
			d.SetIV(iv, 0);
			d.EncryptCFB(x, 0, 7);
			d.EncryptCFB(x, 7, m.length - 7);
			assertArrayEquals(run(cfb, m), x);
			d.SetIV(iv, 0);
			// Decrypting in one call from the same IV must undo the two-call encryption.
			d.DecryptCFB(x, 0, m.length);
			assertArrayEquals(m, x);

			OFBBlockCipher ofb = new OFBBlockCipher(new DSTU7624Engine(s[0]), s[0]);
			ofb.init(true, p);
			x = m.clone();
			d.SetIV(iv, 0);
			d.EncryptOFB(x, 0, 7);
			d.EncryptOFB(x, 7, m.length - 7);
			assertArrayEquals(run(ofb, m), x);

			PaddedBufferedBlockCipher cbc = new PaddedBufferedBlockCipher(
					CBCBlockCipher.newInstance(new DSTU7624Engine(s[0])), new PKCS7Padding());
			cbc.init(true, p);
			byte[] ref = new byte[cbc.getOutputSize(m.length)];
			cbc.doFinal(ref, cbc.processBytes(m, 0, m.length, ref, 0));
			// One block of spare room, since PKCS#7 adds 1 to bs bytes; the encryption works in
			// place.
			x = Arrays.copyOf(m, m.length + bs);
			d.SetIV(iv, 0);
			d.EncryptCBCPAD(x, 0, 5, x, 0, false);
			// The count from the first, non-final call becomes the output offset of the second
			// call, so the two outputs sit back to back.
			int n = d.GetUnpaddedCount();
			d.EncryptCBCPAD(x, 5, m.length - 5, x, n, true);
			assertArrayEquals(ref, Arrays.copyOf(x, n + d.GetUnpaddedCount()));

			DSTU7624Mac mac = new DSTU7624Mac(s[0], s[0]);
			mac.init(new KeyParameter(key));
			// Only the 3 whole blocks go into the MAC, the same bytes on both sides.
			mac.update(m, 0, 3 * bs);
			ref = new byte[bs];
			mac.doFinal(ref, 0);
			x = new byte[bs];
			// Passing null to SetIV clears the state left by the CBC run before the MAC starts.
			d.SetIV(null, 0);
			d.UpdateMAC(m, 0, 7);
			d.UpdateMAC(m, 7, 3 * bs - 7);
			// The tag length asked for is s[0] bits, one full block, matching BouncyCastle's MAC
			// size.
			d.GetMAC(x, 0, s[0]);
			assertArrayEquals(ref, x);
		}
	}

	/**
	 * The wrap as SymmetricWrappingDstu7624KW calls it (padding 2): BouncyCastle's wrap of the key
	 * padded with 0x80 and zeros; unwrap gives the key back and refuses a changed wrap.
	 */
	@Test
	public void keyWrapRoundTripsAndRefusesAChangedWrap() throws Exception {
		for (int[] s : SIZES) {
			int bs = s[0] / 8;
			byte[] key = bytes(s[1] / 8, 3), cek = bytes(32, 9);
			Dstu7624 d = new Dstu7624(s[0], s[1], key);
			// Padding mode 2 is the form checked below: the key followed by 0x80 and zeros.
			byte[] w = d.EncryptKW(cek, 0, cek.length, 2);

			// Rounds up to the next whole block with at least one spare byte: 32 bytes give 48
			// when bs = 16, and 64 when bs is 32 or 64.
			byte[] padded = Arrays.copyOf(cek, (cek.length / bs + 1) * bs);
			padded[cek.length] = (byte) 0x80;
			DSTU7624WrapEngine ref = new DSTU7624WrapEngine(s[0]);
			ref.init(true, new KeyParameter(key));
			assertArrayEquals(ref.wrap(padded, 0, padded.length), w);

			byte[] u = w.clone();
			// Unwrapping works in place and returns the key's length, 32.
			assertEquals(cek.length, d.DecryptKW(u, 0, u.length, 2));
			assertArrayEquals(cek, Arrays.copyOf(u, cek.length));
			// Flipping one bit in the middle must make DecryptKW return 0.
			w[w.length / 2] ^= 1;
			assertEquals(0, d.DecryptKW(w, 0, w.length, 2));
		}
	}
}
