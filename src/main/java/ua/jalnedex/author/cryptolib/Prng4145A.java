/*
 * Makes java.util.Random draw its output from a 64-bit block cipher: EncSS runs 32 Feistel rounds
 * over the state0/state1 pair using Key and the nibble tables in sboxTable. SetSBoxKey loads the
 * tables and key. Reinit sets the state from an iv and encrypts a second vector into
 * derivedState0/1. next XORs that pair into the state around each encryption and spends two
 * encryptions per output bit.
 */
package ua.jalnedex.author.cryptolib;

import java.security.SecureRandom;
import java.util.Random;

public class Prng4145A extends Random {
	private int[] sboxTable = new int[128];		// 8 tables of 16 32-bit entries
	private int[] Key = new int[8];		// 8x 32-bit values
	/**
	 * Mask that next XORs into the state around every encryption; only Reinit sets it.
	 */
	private int derivedState0, derivedState1;
	/**
	 * 64-bit running state, replaced by every EncSS call.
	 */
	private int state0, state1;

	public Prng4145A(){
		this(false);
	}

	/**
	 * The seed goes, little-endian, only into Reinit's vector, so it sets derivedState0/1. Key and
	 * state0/1 stay as the no-argument constructor drew them.
	 */
	public Prng4145A(long seed){
		this();
		byte[] initKey = new byte[8];
		for(int i=0; i<8; i++){
			initKey[i] = (byte)(seed>>(i*8));
		}
		Reinit(null, initKey);
	}

	public Prng4145A(boolean seed){
		try{
			SecureRandom rand = new SecureRandom();
			byte[] key, init, timeBytes;

			// true takes key and iv from SecureRandom.getSeed, and false from this instance's
			// nextBytes. In both cases the current time, little-endian, becomes Reinit's vector.
			if(seed){
				key = SecureRandom.getSeed(32);
				init = SecureRandom.getSeed(8);
			} else{
				key = new byte[32];
				init = new byte[8];
				rand.nextBytes(key);
				rand.nextBytes(init);
			}

			timeBytes = new byte[8];
			long now = System.currentTimeMillis();
			for(int i=0; i<8; i++)
				timeBytes[i] = (byte)(now>>(i*8));

			SetSBoxKey(null, key);
			Reinit(init, timeBytes);
		} catch(Exception e){
			throw new IllegalStateException("Can't seed random generator");
		}
	}

	public Prng4145A(byte[] sbox, byte[] key, byte[] iv, byte[] vector) {
		SetSBoxKey(sbox, key);
		Reinit(iv, vector);
	}

	private int AsIntLSB(byte[] b, int i) {
		// four bytes read as a little-endian int
		return (b[i+0]&0x000000FF)|((b[i+1]&0x000000FF)<<8)|((b[i+2]&0x000000FF)<<16)|((b[i+3]&0x000000FF)<<24);
	}

	private void EncSS() { // 32 rounds over the state pair
		int n = state0;
		for(int i=0; i<32; i++){
			int r, temp= state1;
			state1=n;
			// key words in order for rounds 0..23, reversed for the last 8
			r = (n+Key[(((2147483624+i)>>31)^i)&0x7]);
			n=(temp^(sboxTable[r&0x0F]^sboxTable[16+((r>>4)&0x0F)]
					^sboxTable[32+((r>>8)&0x0F)]^sboxTable[48+((r>>12)&0x0F)]
					^sboxTable[64+((r>>16)&0x0F)]^sboxTable[80+((r>>20)&0x0F)]
					^sboxTable[96+((r>>24)&0x0F)]^sboxTable[112+((r>>28)&0x0F)]));
		}
		// state1 holds the half from before the final round, so the pair ends as (previous,
		// newest).
		state0=state1;
		state1=n;
	}

	public static byte[] getVector(String s){
		byte[] v = new byte[(s.length()+1)>>1];
		for(int j=s.length()-1, k=0; j>=0; j--, k++)
			v[k>>1] |= Integer.parseInt(s.substring(j,j+1), 16)<<((k&1)*4);
		return v;
	}

	/**
	 * When not null, iv and vector each need 8 bytes; a null one leaves its part unchanged. The
	 * vector is encrypted as a state on its own, then the state saved before it is restored.
	 */
	public void Reinit(byte[] iv, byte[] vector) {
		if(iv != null){
			state0 = AsIntLSB(iv, 0);
			state1 = AsIntLSB(iv, 4);
		}
		if(vector != null){
			int storedSeed0 = state0, storedSeed1 = state1;
			state0 = AsIntLSB(vector, 0);
			state1 = AsIntLSB(vector, 4);
			EncSS();
			derivedState0 = state0;
			derivedState1 = state1;
			state0 = storedSeed0;
			state1 = storedSeed1;
		}
	}

	/**
	 * sbox needs 64 bytes and key needs 32. Low nibbles of bytes i*16.. feed table 2i, and high
	 * nibbles feed table 2i+1, each rotated left by 11.
	 */
	public void SetSBoxKey(byte[] sbox, byte key[]) {
		int n;
		int i,j;
		if(sbox == null)
			sbox = getVector("400D9F7957C1ACF28ABED466E53B28134A6334ABE5D116CCBD00F257799E882F7D11E942A7C3502C04FABB6E98D5863FD2A8E057FC13312FB5746B9E46CD098A");
		for(i=0; i<4; i++){
			for(j=0; j<16; j++){
				n = (sbox[j+i*16]&0x0F)<<(i*8);	sboxTable[j+i*32] = (n<<11)+(n>>>21);
				n = ((sbox[j+i*16]&0xF0)<<(i*8));	sboxTable[j+i*32+16] = (n<<11)+(n>>>21);
			}
		}
		for(i=0; i<=7; i++)
			Key[i] = AsIntLSB(key, i*4);
	}

	@Override
	public void finalize(){
		for(int i=0; i<8; i++)
			Key[i] = 0;
		state0 = 0; state1 = 0; derivedState0 = 0; derivedState1 = 0;
	}

	@Override
	protected int next(int bits) {
		int n=0;
		for(int i=0; i<bits; i++){
			state0 ^= derivedState0;
			state1 ^= derivedState1;
			this.EncSS();
			n |= ((state0&1)<<i);
			state0 ^= derivedState0;
			state1 ^= derivedState1;
			this.EncSS();
		}
		return n;
	}

	@Override
	public void nextBytes(byte[] bytes) {
		// Each byte uses its own next(8), not one int shared across four bytes as in Random's
		// default.
		for(int i=0; i<bytes.length; i++)
			bytes[i] = (byte)this.next(8);
	}
}
