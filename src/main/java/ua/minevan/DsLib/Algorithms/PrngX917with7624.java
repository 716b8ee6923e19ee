package ua.minevan.DsLib.Algorithms;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import ua.jalnedex.author.cryptolib.Dstu7564;
import ua.jalnedex.author.cryptolib.Dstu7624;

/**
 * Random generator backed by the Dstu7624 PRNG.
 */
public class PrngX917with7624 extends Random {
	private Dstu7624 gen; //PRNG generator
	private int bytesperblock; //how many bytes are taken from block on each generation

	/**
	 * Sizes are in bits: the key takes keysize/8 bytes and the modifier takes blocksize/8 bytes.
	 * The seed is always 16 bytes.
	 */
	PrngX917with7624(int blocksize, int keysize, int bpb) {
		byte [] modifier;
		byte [] seed;
		byte [] key;
		// A bpb of 0 falls back to one byte per block. Any other value is used as given.
		bytesperblock = (bpb==0)? 1: bpb;
		key = new byte [keysize/8];
		modifier = new byte [blocksize/8];
		seed = new byte [16];
		
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(key);
		sr.nextBytes(modifier);
		sr.nextBytes(seed); //seed
		long ns = System.nanoTime();
		// Bytes 0..7 become nanoTime, least significant byte first. Bytes 8..15 keep their
		// SecureRandom values.
		for(int i=0; i<8; i++) seed[i] = (byte)(ns>>(i*8)); //to ensure different results of each key
		
		gen = new Dstu7624(blocksize, keysize, key);
		gen.InitPRNG(seed, modifier);
		
		Arrays.fill(key, (byte)0);
		Arrays.fill(modifier, (byte)0);
		Arrays.fill(seed, (byte)0);
	}
	
	/**
	 * On return the caller's key and IV arrays are zeroed. The seed array is left as given.
	 */
	public PrngX917with7624(int blocksize, int keysize, int bpb, byte [] key, byte [] IV, byte []seed) {
		bytesperblock = (bpb==0)? 1: bpb;
		gen = new Dstu7624(blocksize, keysize, key);
		gen.InitPRNG(seed, IV);
		
		Arrays.fill(key, (byte)0);
		Arrays.fill(IV, (byte)0);
	}

	/**
	 * Add additional entropy to the PRNG: it is reseeded from the hash of a newly generated
	 * pseudorandom block and the additional data. If the hash is not longer than the block size,
	 * the key is taken from a second hash over another generated block and the data.
	 * @param data Additional data.
	 */
	public void addSeed(byte[] data) {
		int blen = 128;
		byte [] newkeyiv = new byte[blen];
		gen.GeneratePRNG(newkeyiv, 0, blen, 8);
		//entropy should consist at least of guaranteed randomness from previous seed
		//and new randomness from user data
		//Kupyna-512 is used as hash algorithm
		Dstu7564 h = new Dstu7564(512);
		h.update(newkeyiv, 0, blen); //must be control data from previous state
		h.update(data, 0, data.length); //add new data
		byte [] hdata = h.finalDigest();
		byte [] key;
		// A 64-byte Kupyna-512 digest that is longer than the block size gives a 32-byte key,
		// taken from digest bytes 32..63.
		if (hdata.length>gen.GetBlockSize()) { //resulting key length
			//use upper half of hash value
			key = new byte[hdata.length/2];
			System.arraycopy(hdata, hdata.length/2, key, 0, hdata.length/2);
		} else { //hash is too short, generate stream
			gen.GeneratePRNG(newkeyiv, 0, blen, 8);
			//on each hashing we add new portion of randomness to fill up the key
			h.update(newkeyiv, 0, blen); //must be control data from previous state
			h.update(data, 0, data.length); //add new data
			key = h.finalDigest();
		}
		// In both branches the first digest is passed as the second argument.
		gen.InitPRNG(key, hdata);
		Arrays.fill(newkeyiv, (byte)0);
		Arrays.fill(hdata, (byte)0);
	}

	@Override
	protected int next(int nbits) {
		byte[] buf = new byte[4];
		// Reads (nbits+7)/8 bytes: nbits 32 gives 4 bytes, nbits 1 gives 1 byte. Unfilled high
		// bytes stay zero, and the mask keeps only the low nbits.
		gen.GeneratePRNG(buf, 0, (nbits+7)/8, bytesperblock);
		//use bytes from least to most significant
		return (int)((((buf[3]&0xFF)<<24) | ((buf[2]&0xFF)<<16) | ((buf[1]&0xFF)<<8) | (buf[0]&0xFF)) & ((1L<<nbits)-1L));
	}
	
	@Override
	public void nextBytes(byte[] b) {
		gen.GeneratePRNG(b, 0, b.length, bytesperblock);
	}
	
}
