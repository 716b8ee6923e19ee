/*
 * Hashes byte input in 64- or 128-byte blocks, with a chaining state of 8 or 16 little-endian
 * 64-bit words sized by reset. update fills msg and calls doStep for each full block, and doStep
 * folds that block into hashS with two permutations of 10 or 14 rounds built on Dstu7624 mixing.
 * finalDigest pads the tail with 0x80 and the bit length, runs an output step, returns the last
 * hashSize bytes of the state and resets for reuse. initHMAC and finalHMAC place the message
 * between a padded key block and the complemented key.
 */
package ua.jalnedex.author.cryptolib;

import java.util.Arrays;

public class Dstu7564 {
	long[] hashS = new long[16];
	byte[] msg = new byte[128];
	/**
	 * Counts message bytes passed to update. Masking it with stateSize-1 gives the fill position
	 * in msg, which relies on stateSize being 64 or 128.
	 */
	long count;
	int hashSize;
	int stateSize;
	int rows, rounds;

	byte[] hmacKey = new byte[64];

	public Dstu7564(int bitSize) {
		reset(bitSize);
	}

	private static void BitConverterSetBytes(long value, byte[] bytes, int offset) {
		bytes[offset] = (byte)value;
		bytes[offset+1] = (byte)(value >>> 8);
		bytes[offset+2] = (byte)(value >>> 16);
		bytes[offset+3] = (byte)(value >>> 24);
		bytes[offset+4] = (byte)(value >>> 32);
		bytes[offset+5] = (byte)(value >>> 40);
		bytes[offset+6] = (byte)(value >>> 48);
		bytes[offset+7] = (byte)(value >>> 56);
	}

	private static long BitConverterToUInt64(byte[] value, int offset) {
		return (value[offset] & 0xFFL) | ((value[offset+1] & 0xFFL) << 8) | ((value[offset+2] & 0xFFL) << 16) | ((value[offset+3] & 0xFFL) << 24) | ((value[offset+4] & 0xFFL) << 32) | ((value[offset+5] & 0xFFL) << 40) | ((value[offset+6] & 0xFFL) << 48) | ((value[offset+7] & 0xFFL) << 56);
	}

	private static void BufferBlockCopy(byte[] src, int srcpos, long[] dest, int len) {
		for (int i = 0; i < len; ++i) {
			dest[i] = (src[srcpos + i*8] & 0xFFL) | ((src[srcpos + i*8+1] & 0xFFL) << 8) | ((src[srcpos + i*8+2] & 0xFFL) << 16) | ((src[srcpos + i*8+3] & 0xFFL) << 24) | ((src[srcpos + i*8+4] & 0xFFL) << 32) | ((src[srcpos + i*8+5] & 0xFFL) << 40) | ((src[srcpos + i*8+6] & 0xFFL) << 48) | ((src[srcpos + i*8+7] & 0xFFL) << 56);
		}
	}
	
	/**
	 * The XOR pass must run first because it reads hashS. The new state is the old state XOR the
	 * permutation of (msg XOR state) XOR the permutation of msg.
	 */
	private void doStep() {
		if (rows == 8) {
			pke_KupinaRorSubstMixB512HTxx(msg, hashS);
			pke_KupinaRorSubstMixB512HTpx(msg, hashS);
		} else {
			pke_KupinaRorSubstMixB1024HTxx(msg, hashS);
			pke_KupinaRorSubstMixB1024HTpx(msg, hashS);
		}
	}

	private void pke_KupinaRorSubstMixB1024HTpx(byte[] mes, long[] hashS) {
		long[] b = new long[16];
		BufferBlockCopy(mes, 0, b, 16);
		for (int ii = 0; ii < 14; ii++) {
			for (int i = 0; i < 16; i++) {
				// Each word gets a constant added mod 2^64. Its top byte is ii + 16*(15-i) and its
				// lower bytes are fixed, so ii 0, i 0 adds 0xf0f0f0f0f0f0f0f3.
				b[i] += ((long)(ii + ((15 - i) << 4)) << 56) | 0x00f0f0f0f0f0f0f3L;
			}
			Dstu7624.substRorMixB1024(b);
		}
		for (int i = 0; i < 16; i++) {
			hashS[i] ^= b[i];
		}
	}

	private void pke_KupinaRorSubstMixB1024HTxx(byte[] mes, long[] hashS) {
		long[] b = new long[16];
		for (int i = 0; i < 16; i++) {
			b[i] = BitConverterToUInt64(mes, i*8) ^ hashS[i];
		}
		for (int ii = 0; ii < 14; ii++) {
			for (int i = 0; i < 16; i++) {
				b[i] ^= (ii + (i << 4));
			}
			Dstu7624.substRorMixB1024(b);
		}
		for (int i = 0; i < 16; i++) {
			hashS[i] ^= b[i];
		}
	}

	private void pke_KupinaRorSubstMixB512HTpx(byte[] mes, long[] hashS) {
		long[] b = new long[8];
		BufferBlockCopy(mes, 0, b, 8);
		for (int ii = 0; ii < 10; ii++) {
			for (int i = 0; i < 8; i++) {
				b[i] = b[i] + (((long)(ii + ((7 - i) << 4)) << 56) | 0x00f0f0f0f0f0f0f3L);
			}
			Dstu7624.substRorMixB512(b);
		}
		for (int i = 0; i < 8; i++) {
			hashS[i] ^= b[i];
		}
	}

	private void pke_KupinaRorSubstMixB512HTxx(byte[] mes, long[] hashS) {
		long[] b = new long[8];
		for (int i = 0; i < 8; i++) {
			b[i] = BitConverterToUInt64(mes, i*8) ^ hashS[i];
		}
		for (int ii = 0; ii < 10; ii++) {
			for (int i = 0; i < 8; i++) {
				b[i] ^= (ii + (i << 4));
			}
			Dstu7624.substRorMixB512(b);
		}
		for (int i = 0; i < 8; i++) {
			hashS[i] ^= b[i];
		}
	}

	public byte[] finalDigest() {
		// Padding needs 13 bytes: the 0x80 and a 12-byte length field that ends the block. With
		// stateSize 64 and count 51 the loop stops at once. With count 60 the zeros run to the
		// block end, doStep fires when p wraps to 0, and the length goes into a second block.
		int p = (int)count & (stateSize - 1);
		msg[p] = (byte)0x80;
		p = (p + 1) & (stateSize - 1);
		while (p != stateSize - 12) {
			if (p == 0) {
				doStep();
			}
			msg[p] = 0;
			p = (p + 1) & (stateSize - 1);
		}

		count = count * 8;

		BitConverterSetBytes(count, msg, p);
		msg[p+8] = 0;
		msg[p+9] = 0;
		msg[p+10] = 0;
		msg[p+11] = 0;
		doStep();

		// Output step: the XOR pass over an all-zero block applies the state's own permutation to
		// it.
		for (int i = 0; i < stateSize; ++i) {
			msg[i] = 0;
		}
		if (rows == 8) {
			pke_KupinaRorSubstMixB512HTxx(msg, hashS);
		} else {
			pke_KupinaRorSubstMixB1024HTxx(msg, hashS);
		}

		byte[] res = new byte[hashSize];
		if ((hashSize & 7) == 0) {
			for (int i = 0; i < (hashSize/8); ++i) {
				long tmp = hashS[(stateSize - hashSize)/8 + i];
				res[i*8] = (byte)tmp;
				res[i*8+1] = (byte)(tmp >>> 8);
				res[i*8+2] = (byte)(tmp >>> 16);
				res[i*8+3] = (byte)(tmp >>> 24);
				res[i*8+4] = (byte)(tmp >>> 32);
				res[i*8+5] = (byte)(tmp >>> 40);
				res[i*8+6] = (byte)(tmp >>> 48);
				res[i*8+7] = (byte)(tmp >>> 56);
			}
		} else {
			for (int i = 0; i < hashSize; ++i) {
				// (i - hashSize) & 7 picks the byte inside a word, so the result is the trailing
				// hashSize bytes of the state. For hashSize 20, stateSize 64 and i 0, this reads
				// byte 4 of word 5, which is state byte 44.
				res[i] = (byte)(hashS[(stateSize + i - hashSize)/8] >>> ((i - hashSize & 7) * 8));
			}
		}
		reset(hashSize*8);
		return res;
	}

	public byte[] finalHMAC() {
		int p = (int)count & (stateSize - 1);
		msg[p] = (byte)0x80;
		p = (p + 1) & (stateSize - 1);
		while (p != stateSize - 12) {
			if (p == 0) {
				doStep();
			}
			msg[p] = 0;
			p = (p + 1) & (stateSize - 1);
		}

		BitConverterSetBytes(count * 8, msg, p);
		msg[p+8] = 0;
		msg[p+9] = 0;
		msg[p+10] = 0;
		msg[p+11] = 0;
		doStep();

		for (int i = 0; i < hashSize; ++i) {
			msg[i] = (byte)~hmacKey[i];
		}
		// count holds only message bytes, so this rounds count+13 up to a block multiple, then
		// adds the initHMAC key block and the hashSize key bytes now in msg. With stateSize 64,
		// hashSize 32 and count 10 the result is 160, so finalDigest pads from byte 32.
		count += 13 + stateSize - 1;
		count &= -stateSize;
		count += stateSize + hashSize;
		return finalDigest();
	}

	public int getDigestSize() {
		return hashSize;
	}

	/**
	 * Call after construction or reset and before update. It compresses one block of key, 0x80 and
	 * the 16-bit key bit length without adding to count, and key must hold hashSize bytes from
	 * offs.
	 */
	public void initHMAC(byte[] key, int offs) {
		System.arraycopy(key, offs, msg, 0, hashSize);
		System.arraycopy(key, offs, hmacKey, 0, hashSize);

		for (int i = hashSize; i < stateSize; ++i) {
			msg[i] = 0;
		}
		msg[hashSize] = (byte)0x80;
		msg[stateSize - 12] = (byte)(hashSize * 8);
		msg[stateSize - 11] = (byte)((hashSize * 8) >> 8);
		doStep();
	}

	public void reset(int bitSize) {
		stateSize = 64;
		// reset(512) gives stateSize 128, hashSize 64 bytes and 16 words, while reset(256) gives
		// 64, 32 and 8.
		if (bitSize > 256) {
			stateSize = 128;
		}
		hashSize = bitSize / 8;
		rows = stateSize / 8;
		rounds = (stateSize / 16) + 6;
		count = 0;
		Arrays.fill(hashS, 0);
		hashS[0] = stateSize;
	}

	public void update(byte[] data, int offset, int len) {
		// Each pass copies up to the block end, compresses a full block, then restarts p at 0.
		// With stateSize 64, count 60 and len 10, 4 bytes end the block and 6 land at msg[0].
		int v, p = (int)count & (stateSize - 1);
		count += len;
		while (len > 0) {
			v = stateSize - p;
			if (v > len)
				v = len;
			System.arraycopy(data, offset, msg, p, v);
			if (p + v == stateSize) {
				doStep();
			}
			offset += v;
			len -= v;
			p = 0;
		}
	}

}
