/*
 * Keys one encrypting engine and one decrypting engine together and builds the standard's modes
 * from single-block calls to them. All the modes share one register set (sync, buf, pos), so only
 * one mode is used at a time, and SetIV starts it. The MAC and the X9.17 generator keep their own
 * registers and can run alongside a mode. E(0), which the MAC needs, is computed once in the
 * constructor after the key is set. The static round tables are built from the S-box string when
 * the class loads and serve only the package-level round functions, not this class's ciphering.
 */
package ua.jalnedex.author.cryptolib;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.DSTU7624Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * DSTU 7624 (Kalyna) with 128, 256 or 512-bit blocks. The block transform is BouncyCastle's
 * DSTU7624Engine; the modes, the MAC, the key wrap and the X9.17 generator are kept here, and so is
 * the round function (S-boxes, row rotation, MixColumns) that Dstu7564 borrows.
 * Sizes given to the constructor are in bits, those returned in bytes.
 */
public class Dstu7624 {
	// The four S-boxes pi0..pi3 of the standard, 256 bytes each.
	private static final String SBOX =
			  "a8435f066b756c5971df879517f0d8096df31dcbc94d2caf79e097fd6f4b45393edda34fb4b69a0e1fbf15e149d293c692729e61d163faeef419d5ad58a4bba1"
			+ "dcf2833742e47a329cccab4a8f6e04272ee7e25a9616232bc265660fbca947413448fcb76a88a55386f95bdb387bc31e2233242836c7b23b8e77baf5149f0855"
			+ "9b4cfe605cda1846cd7d21b03f1b89ffeb84693a9dd7d3706740b5de5d3091b1781101e5006898a0c502a6742d0ba276b3becebdaee98a311cecf19994aaf626"
			+ "2fefe88c3503d47ffb05c15e90203d82f7ea0a0d7ef8501ac40757b83c62e3c8ac526410d0d9130c122951b9cfd6738d8154c0ed4e44a72a8525e6ca7c8b5680"
			+ "cebbeb92eacb13c1e93ad6b2d29017f8421556b4651c8843c55c36baf557678d31f664589ef422aa750f02b1df6d734d7c262ef7085d443e9f14c8ae5410d8bc"
			+ "1a6b69f3bd33abfad19b684e169591ee4c638e5bcc3c19a181497bd96f3760cae72b48fd9645fc41120d79e5898ce32030dcb76c4ab53f97d4622d06a4a5835f"
			+ "2adac9007ea255bf11d59ccf0e0a3d517d931bfec44709860b8f9d6a07b9b0981832714bef3b70a0e440ffc3a9e678f98b46801e38e1b8a8e00c23761d252405"
			+ "f16e94289a84e8a34f77d385e252f282507a2f7453b361af3935decd1f99acad722cddd087be5ea6ec04c60334fbdb59b6c201f05aeda766217f8a27c7c029d7"
			+ "93d99ab5982245fcba6adf029fdc51594a172bc294f4bba362e471d4cd7016e1493cc0d85c9bad8553a17ac82de0d172a62cc4e37678b7b4093b0e414cdeb290"
			+ "25a5d7031100c32e92ef4e129d7dcb3510d54f9e4da955c6d07b1897d336e64856818f77cc9cb9e2acb82f15a47cda381e0b05d6146e6c7e66fdb1e560af5e33"
			+ "87c9f05d6d3f888dc7f71de9eced802927cf99a8500f3724283095d23e5b4083b369571f071c8abc20ebce8eabee31a273f9ca3a1afb0dc1fefaf26fbd96dd43"
			+ "52b608f3aebe19893226b0ea4b6484826bf579bf015f75631b233d682a65e891f6ff1358f1470a7fc5a7e7615a0646444204a0db398654aa8c34218bf80c7467"
			+ "688dca4d734b4e2ad45226b3541e191f2203463d2d4a5383138ab7d52579f5bd582f0d02ed519e11f23e555ed1163c66705df34540cce8945608ce1a3ad2e1df"
			+ "b5386e0ee5f4f986e94fd68523cf32993114aeeec848d330a19241b118c42c71724415fd37be5faa9b88d8ab899cfa60eabc620c24a6a8ec6720db7c28ddac5b"
			+ "347e10f17b8f63a0059a437721bf2709c39fb6d729c2ebc0a48b8c1dfbffc1b2972ef865f67507044933e4d9b9d042c76c90008e6f5001c5da473fcd69a2e27a"
			+ "a7c6930f0a06e62b96a31caf6a128439e7b082f7fe9d875c8135deb4a5fc80efcbbb6b76ba5a7d780b95e3ad74983b36646ddcf059a94c177f91b8c9571be061";

	// TAB[r][x]: the column that byte x in row r adds after the S-box pi(r mod 4) and the
	// circulant MixColumns (01,01,05,01,08,06,07,04) over x^8 + x^4 + x^3 + x^2 + 1.
	private static final long[][] TAB = new long[8][256];

	static {
		int[] mds = { 1, 1, 5, 1, 8, 6, 7, 4 };
		for (int r = 0; r < 8; r++) {
			for (int x = 0; x < 256; x++) {
				// Each entry is two hex digits, grouped by S-box r mod 4: r = 5, x = 0x10 reads
				// characters 544 and 545, entry 16 of pi1.
				int p = ((r & 3) * 256 + x) * 2;
				int s = Integer.parseInt(SBOX.substring(p, p + 2), 16);
				long v = 0;
				for (int i = 0; i < 8; i++) {
					// Output row i takes row r's value times mds[(r - i) mod 8], so r = 2 puts 05
					// in row 0 and 01 in rows 1 and 2.
					v |= (long) gfMul(mds[(r - i) & 7], s) << (8 * i);
				}
				TAB[r][x] = v;
			}
		}
	}

	private static int gfMul(int a, int b) {
		// Shift-and-add multiplication that reduces by 0x11D whenever bit 8 appears; for example,
		// gfMul(0x80, 2) = 0x1D.
		int r = 0;
		while (b != 0) {
			if ((b & 1) != 0)
				r ^= a;
			a <<= 1;
			if ((a & 0x100) != 0)
				a ^= 0x11D;
			b >>= 1;
		}
		return r;
	}

	/**
	 * One round without the key: S-boxes, row r rotated right by r columns (row 7 by 11 when
	 * there are 16 columns), MixColumns. Columns are little-endian, byte r being row r.
	 */
	private static void substRorMix(long[] b, int cols) {
		long[] t = new long[cols];
		for (int c = 0; c < cols; c++) {
			long v = 0;
			for (int r = 0; r < 8; r++) {
				// Rows rotate right, so row r of output column c comes from input column c -
				// shift; with 8 columns, row 3 of column 1 reads column 6.
				int shift = (r == 7 && cols == 16) ? 11 : r;
				v ^= TAB[r][(int) (b[(c - shift + cols) % cols] >>> (8 * r)) & 0xFF];
			}
			t[c] = v;
		}
		// A separate array t is needed because each output column reads bytes from several input
		// columns.
		System.arraycopy(t, 0, b, 0, cols);
	}

	static void substRorMixB512(long[] b) {
		substRorMix(b, 8);
	}

	static void substRorMixB1024(long[] b) {
		substRorMix(b, 16);
	}

	/**
	 * There is one engine per direction, so the decrypting paths never re-initialise the
	 * encrypting one.
	 */
	private DSTU7624Engine enc;
	private DSTU7624Engine dec;
	/**
	 * Both sizes are in bytes: 32 and 64 for blockBits 256 and keyBits 512.
	 */
	private int blockSize;
	private int keySize;

	// Feedback, counter or chaining register of the modes, the held CBC block, and the number of
	// bytes used of the current block.
	private byte[] sync;
	private byte[] buf;
	private int pos;
	private boolean ctrFirst;
	private int unpadded;

	// MAC register, E(0) added before the last block, and bytes taken into the register.
	private byte[] mac;
	private byte[] kDelta;
	private int macPos;

	// X9.17 state: I = E(DT) and the seed V.
	private byte[] prngI;
	private byte[] prngV;

	/**
	 * The key is copied, so the caller may clear it at once. Block/key: 128/128, 128/256,
	 * 256/256, 256/512, 512/512.
	 */
	public Dstu7624(int blockBits, int keyBits, byte[] key) {
		blockSize = blockBits / 8;
		keySize = keyBits / 8;
		enc = new DSTU7624Engine(blockBits);
		dec = new DSTU7624Engine(blockBits);
		// The key is cut or zero-extended to keySize bytes; setKey then zeroes that copy, not the
		// caller's array.
		setKey(Arrays.copyOf(key, keySize));
		sync = new byte[blockSize];
		buf = new byte[blockSize];
		mac = new byte[blockSize];
		kDelta = new byte[blockSize];
		prngI = new byte[blockSize];
		prngV = new byte[blockSize];
		// kDelta = E(0) has to come after setKey, because it depends on the key.
		enc.processBlock(kDelta, 0, kDelta, 0);
		SetIV(null, 0);
	}

	private void setKey(byte[] k) {
		KeyParameter p = new KeyParameter(k);
		enc.init(true, p);
		dec.init(false, p);
		Arrays.fill(k, (byte) 0);
	}

	public int GetBlockSize() {
		return blockSize;
	}

	public int GetKeySize() {
		return keySize;
	}

	/**
	 * Loads blockSize bytes of iv from off, or zeros when iv is null, and starts the modes and the
	 * MAC anew.
	 */
	public void SetIV(byte[] iv, int off) {
		if (iv == null)
			Arrays.fill(sync, (byte) 0);
		else
			System.arraycopy(iv, off, sync, 0, blockSize);
		// buf is not cleared, but with pos at 0 any CBC bytes it held are dropped; the generator
		// state is untouched.
		pos = 0;
		ctrFirst = true;
		Arrays.fill(mac, (byte) 0);
		macPos = 0;
	}

	/**
	 * Whole blocks only; a tail shorter than a block is left as it is.
	 */
	public void EncryptECB(byte[] d, int off, int len) {
		// Masking with -blockSize rounds down to whole blocks, since block sizes are powers of
		// two: blockSize 16 and len 37 give 32.
		for (len &= -blockSize; len > 0; len -= blockSize, off += blockSize)
			enc.processBlock(d, off, d, off);
	}

	public void DecryptECB(byte[] d, int off, int len) {
		for (len &= -blockSize; len > 0; len -= blockSize, off += blockSize)
			dec.processBlock(d, off, d, off);
	}

	/**
	 * The standard's counter mode: the IV is enciphered once, then the counter is stepped
	 * (little-endian) before each block and enciphered to give the gamma.
	 */
	public void EncryptCTR(byte[] d, int off, int len) {
		if (ctrFirst) {
			// The IV is enciphered only on the first call after SetIV, so later calls continue the
			// same counter.
			enc.processBlock(sync, 0, sync, 0);
			ctrFirst = false;
		}
		for (; len > 0; len--, off++) {
			if (pos == 0) {
				// Little-endian increment with carry: a byte that wraps to 0 carries into the
				// next, so ff 00 becomes 00 01. The counter is stepped before the first gamma too,
				// so the first gamma is E(E(IV) + 1).
				for (int i = 0; i < blockSize && ++sync[i] == 0; i++)
					;
				enc.processBlock(sync, 0, buf, 0);
			}
			d[off] ^= buf[pos];
			// pos carries over between calls, so the data may be split at any byte.
			pos = (pos + 1) % blockSize;
		}
	}

	public void DecryptCTR(byte[] d, int off, int len) {
		EncryptCTR(d, off, len);
	}

	/**
	 * Full-block feedback: the ciphertext byte replaces the gamma byte it was made with.
	 */
	public void EncryptCFB(byte[] d, int off, int len) {
		for (; len > 0; len--, off++) {
			if (pos == 0)
				enc.processBlock(sync, 0, sync, 0);
			d[off] ^= sync[pos];
			// After a full block, sync holds the ciphertext block, which the next E turns into the
			// next gamma.
			sync[pos] = d[off];
			pos = (pos + 1) % blockSize;
		}
	}

	public void DecryptCFB(byte[] d, int off, int len) {
		for (; len > 0; len--, off++) {
			if (pos == 0)
				enc.processBlock(sync, 0, sync, 0);
			// The ciphertext byte is saved before the xor, because it is what feeds back.
			byte c = d[off];
			d[off] ^= sync[pos];
			sync[pos] = c;
			pos = (pos + 1) % blockSize;
		}
	}

	public void EncryptOFB(byte[] d, int off, int len) {
		for (; len > 0; len--, off++) {
			// Only the gamma is fed back; the data never enter sync.
			if (pos == 0)
				enc.processBlock(sync, 0, sync, 0);
			d[off] ^= sync[pos];
			pos = (pos + 1) % blockSize;
		}
	}

	public void DecryptOFB(byte[] d, int off, int len) {
		EncryptOFB(d, off, len);
	}

	/**
	 * CBC with the padding of CMS and PKCS#5 (n bytes of value n, 1 <= n <= block size), added by
	 * the final call. A partial block waits for the next call. out may be in itself; the number of
	 * bytes written is given by GetUnpaddedCount.
	 */
	public void EncryptCBCPAD(byte[] in, int inOff, int len, byte[] out, int outOff, boolean fin) {
		// The input is copied first because out may overlap in; out needs room for len plus one
		// block.
		byte[] src = Arrays.copyOfRange(in, inOff, inOff + len);
		int n = 0;
		for (int i = 0; i <= len; i++) {
			if (i == len) {
				if (!fin)
					break;
				// With pos 4 in a 16-byte block, p = 12; with pos 0 a whole block of sixteen 0x10
				// bytes is added.
				byte p = (byte) (blockSize - pos);
				while (pos < blockSize)
					sync[pos++] ^= p;
			} else {
				// Plaintext is xored straight into the chaining register. Once the register is
				// full, enciphering it in place gives both the ciphertext and the next chaining
				// value.
				sync[pos++] ^= src[i];
			}
			if (pos == blockSize) {
				enc.processBlock(sync, 0, sync, 0);
				System.arraycopy(sync, 0, out, outOff + n, blockSize);
				n += blockSize;
				pos = 0;
			}
		}
		// Example blockSize 16, 20 bytes with fin: one block goes out after byte 16, then 4 bytes
		// plus twelve 0x0C bytes make a second, so the count is 32.
		unpadded = n;
	}

	/**
	 * The last whole block is held until more data or the final call comes, which strips the
	 * padding from it.
	 */
	public void DecryptCBCPAD(byte[] in, int inOff, int len, byte[] out, int outOff, boolean fin) {
		byte[] src = Arrays.copyOfRange(in, inOff, inOff + len);
		int n = 0;
		for (int i = 0; i < len; i++) {
			// A full buf is deciphered only when another byte follows, so the last block is still
			// held when fin comes.
			if (pos == blockSize) {
				n += decryptCbcBlock(out, outOff + n, false);
			}
			buf[pos++] = src[i];
		}
		// With fin and a partial buf, nothing is deciphered and those bytes stay in buf.
		if (fin && pos == blockSize) {
			n += decryptCbcBlock(out, outOff + n, true);
		}
		unpadded = n;
	}

	private int decryptCbcBlock(byte[] out, int off, boolean last) {
		byte[] t = new byte[blockSize];
		dec.processBlock(buf, 0, t, 0);
		for (int i = 0; i < blockSize; i++) {
			t[i] ^= sync[i];
		}
		// This ciphertext becomes the chaining value for the next block.
		System.arraycopy(buf, 0, sync, 0, blockSize);
		System.arraycopy(t, 0, out, off, blockSize);
		pos = 0;
		int p = t[blockSize - 1] & 0xFF;
		// A whole block is always written and only the count shrinks: a last byte of 0x0C in a
		// 16-byte block gives 4, and a value outside 1..blockSize counts all 16.
		return (last && p >= 1 && p <= blockSize) ? blockSize - p : blockSize;
	}

	public int GetUnpaddedCount() {
		return unpadded;
	}

	/**
	 * The standard's MAC: CBC over the data, E(0) added before the last block is enciphered. A
	 * last block that is not whole (or no data at all) is padded with one bit and zeros.
	 */
	public void UpdateMAC(byte[] d, int off, int len) {
		for (; len > 0; len--, off++) {
			// A block is enciphered only when one more byte arrives, so the last block reaches
			// GetMAC unenciphered.
			if (macPos == blockSize) {
				enc.processBlock(mac, 0, mac, 0);
				macPos = 0;
			}
			mac[macPos++] ^= d[off];
		}
	}

	/**
	 * Writes the first macBits/8 bytes of the MAC and starts a new one.
	 */
	public void GetMAC(byte[] out, int off, int macBits) {
		// macPos below blockSize also covers the no-data case (macPos 0). For example, 20 bytes in
		// 16-byte blocks leave macPos at 4, so 0x80 goes into byte 4; exactly 16 bytes get no
		// padding.
		if (macPos < blockSize)
			mac[macPos] ^= (byte) 0x80;
		for (int i = 0; i < blockSize; i++) {
			mac[i] ^= kDelta[i];
		}
		enc.processBlock(mac, 0, mac, 0);
		System.arraycopy(mac, 0, out, off, macBits / 8);
		// The reset lets the next UpdateMAC start a new MAC without calling SetIV.
		Arrays.fill(mac, (byte) 0);
		macPos = 0;
	}

	public boolean CheckMAC(byte[] in, int off, int macBits) {
		byte[] m = new byte[macBits / 8];
		// GetMAC resets the MAC register, so the data must be fed again before another check.
		GetMAC(m, 0, macBits);
		int check = 0;
		for (int i = 0; i < m.length; i++) {
			// Every byte is compared without an early exit, and any difference leaves check
			// nonzero.
			check |= m[i] ^ in[off + i];
		}
		return check == 0;
	}

	/**
	 * The standard's key wrap (KW). padding 2 is padding method 2 of ISO/IEC 9797-1 (a 0x80 byte,
	 * then zeros up to a whole block, always added); any other value fills with zeros only. A
	 * zero block is appended as the check value, and the n half blocks are mixed in 6(n-1)
	 * steps. The result is the padded data plus one block.
	 */
	public byte[] EncryptKW(byte[] data, int off, int len, int padding) {
		int h = blockSize / 2;
		// Example blockSize 16, len 32: padding 2 gives plen 48 with 0x80 at byte 32, any other
		// value gives 32; w then adds the zero check block.
		int plen = (padding == 2 ? len + blockSize : len + blockSize - 1) & -blockSize;
		byte[] w = new byte[plen + blockSize];
		System.arraycopy(data, off, w, 0, len);
		if (padding == 2)
			w[len] = (byte) 0x80;
		byte[] t = new byte[blockSize];
		// n half blocks give 6(n-1) steps, so a 64-byte w of 8-byte halves takes 42.
		int steps = (w.length / h - 1) * 6;
		for (int j = 1; j <= steps; j++) {
			System.arraycopy(w, 0, t, 0, blockSize);
			enc.processBlock(t, 0, t, 0);
			for (int i = 0; i < 4; i++) {
				// Step number j goes little-endian into the first four bytes of E's right half.
				t[h + i] ^= (byte) (j >>> (8 * i));
			}
			// E has used the first two halves. Halves 2..n-1 move down to positions 1..n-2, E's
			// right half (carrying j) goes to position 0, and its left half goes to the end.
			System.arraycopy(w, 2 * h, w, h, w.length - 2 * h);
			System.arraycopy(t, h, w, 0, h);
			System.arraycopy(t, 0, w, w.length - h, h);
		}
		Arrays.fill(t, (byte) 0);
		return w;
	}

	/**
	 * Unwraps in place. Returns the length of the key now at off, or 0 when the check block or
	 * the padding is wrong.
	 */
	public int DecryptKW(byte[] data, int off, int len, int padding) {
		int h = blockSize / 2;
		// The input must be at least two blocks and whole blocks, as EncryptKW's output always is.
		if (len < 2 * blockSize || (len % blockSize) != 0)
			return 0;
		byte[] t = new byte[blockSize];
		// Steps run from the last down, and each undoes one EncryptKW step. The last half and the
		// first half rebuild E's output, j is removed, and D restores the first two halves while
		// the other halves shift up by one.
		for (int j = (len / h - 1) * 6; j >= 1; j--) {
			System.arraycopy(data, off + len - h, t, 0, h);
			System.arraycopy(data, off, t, h, h);
			for (int i = 0; i < 4; i++) {
				t[h + i] ^= (byte) (j >>> (8 * i));
			}
			dec.processBlock(t, 0, t, 0);
			System.arraycopy(data, off + h, data, off + 2 * h, len - 2 * h);
			System.arraycopy(t, 0, data, off, blockSize);
		}
		Arrays.fill(t, (byte) 0);
		int l = len - blockSize;
		int check = 0;
		// The trailing block must come back all zero, or 0 is returned.
		for (int i = l; i < len; i++) {
			check |= data[off + i];
		}
		if (check != 0)
			return 0;
		if (padding == 2) {
			// For padding 2, trailing zeros are stripped, then a 0x80 must be found and is
			// dropped: 48 bytes with 0x80 at byte 32 return 32.
			while (l > 0 && data[off + l - 1] == 0)
				l--;
			if (l == 0 || data[off + l - 1] != (byte) 0x80)
				return 0;
			l--;
		}
		return l;
	}

	/**
	 * ANSI X9.17 generator under this key. seed becomes V and dt the date/time vector DT, each
	 * folded (xored) into one block whatever its length; I = E(DT).
	 */
	public void InitPRNG(byte[] seed, byte[] dt) {
		Arrays.fill(prngV, (byte) 0);
		Arrays.fill(prngI, (byte) 0);
		// Longer input wraps round: a 20-byte seed with 16-byte blocks xors bytes 16..19 onto
		// bytes 0..3.
		for (int i = 0; i < seed.length; i++) {
			prngV[i % blockSize] ^= seed[i];
		}
		for (int i = 0; i < dt.length; i++) {
			prngI[i % blockSize] ^= dt[i];
		}
		enc.processBlock(prngI, 0, prngI, 0);
	}

	/**
	 * Each step R = E(I ^ V), V = E(R ^ I) gives the first bytesPerBlock bytes of R.
	 */
	public void GeneratePRNG(byte[] out, int off, int len, int bytesPerBlock) {
		byte[] r = new byte[blockSize];
		// Example bytesPerBlock 4, len 10: three steps give 4, 4 and 2 bytes.
		int n = Math.min(bytesPerBlock, blockSize);
		while (len > 0) {
			for (int i = 0; i < blockSize; i++) {
				r[i] = (byte) (prngI[i] ^ prngV[i]);
			}
			enc.processBlock(r, 0, r, 0);
			for (int i = 0; i < blockSize; i++) {
				prngV[i] = (byte) (r[i] ^ prngI[i]);
			}
			enc.processBlock(prngV, 0, prngV, 0);
			int k = Math.min(n, len);
			System.arraycopy(r, 0, out, off, k);
			off += k;
			len -= k;
		}
		Arrays.fill(r, (byte) 0);
	}

	/**
	 * Clears the registers and the generator state, and puts a zero key in place of the key.
	 */
	public void Cleanup() {
		Arrays.fill(sync, (byte) 0);
		Arrays.fill(buf, (byte) 0);
		Arrays.fill(mac, (byte) 0);
		Arrays.fill(kDelta, (byte) 0);
		Arrays.fill(prngI, (byte) 0);
		Arrays.fill(prngV, (byte) 0);
		setKey(new byte[keySize]);
	}
}
