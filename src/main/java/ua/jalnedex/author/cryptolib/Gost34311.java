/*
 * Computes a 256-bit digest of a byte stream in 32-byte blocks. Hash buffers input in messageBlock
 * and, each time it fills, adds it into a running 256-bit checksum and runs HashStep, which
 * updates hashState. HashStep derives four 256-bit keys from the chaining value and the block, and
 * encrypts each 64-bit quarter of hashState with a 32-round cipher built on sboxTables. It then
 * mixes the result through the 16-bit stateWords with the block and the previous hash. HashEnd
 * zero-pads a partial block, hashes a length block and then the checksum, returns a copy of
 * hashState, and calls Clear so the instance can start a new message.
 */
package ua.jalnedex.author.cryptolib;

public class Gost34311 {
	/**
	 * Four 256-entry tables, one for each byte position of a 32-bit word. Each entry holds both
	 * 4-bit substitutions for that byte, already shifted into its byte position and rotated left
	 * by 11, so a round needs only four lookups.
	 */
	private int[] sboxTables = new int[1024];
	/**
	 * initialHash is the starting chaining value that Clear restores, and hashState is the running
	 * chaining value. messageBlock buffers up to 32 input bytes, and checksumState is the 256-bit
	 * little-endian sum of all data blocks.
	 */
	private byte[] initialHash = new byte[32],
			hashState = new byte[32],
			messageBlock = new byte[32],
			checksumState = new byte[32];
	/**
	 * Eight 32-bit round keys, rebuilt by XorUVtPEncS for each of the four encryptions in a step.
	 */
	private int[] Key = new int[8];
	/**
	 * The 256-bit intermediate result of a step as 16 little-endian 16-bit words, filled four
	 * words at a time by EncSS.
	 */
	private short[] stateWords = new short[16];
	/**
	 * Counts every byte passed to Hash since Clear, including bytes that are still buffered.
	 */
	private long ByteLen;
	/**
	 * Fill level of messageBlock, always 0..31.
	 */
	private int MPos;

	public Gost34311() {
		// A null sbox and iv select the built-in parameters in the 256-entry layout and a zeroed
		// initialHash.
		this((byte[]) null, null, false);
	}

	public Gost34311(byte[] sbox, byte[] iv) {
		this(sbox, iv, false);
	}

	/**
	 * When given, sbox needs 64 bytes and iv needs 32. iv is copied into initialHash with
	 * System.arraycopy, so later changes to the caller's array do not affect hashing.
	 */
	public Gost34311(byte[] sbox, byte[] iv, boolean bof) {
		byte[] params;
		// bof selects the layout of Gost28147.SetSBoxBOF for a given sbox. With no sbox, it picks
		// one of two built-in parameter sets and is then cleared, so the built-in set always goes
		// through the 256-entry layout below.
		if(sbox == null)
			if(bof){
				params = getVector("400D9F7957C1ACF28ABED466E53B28134A6334ABE5D116CCBD00F257799E882F7D11E942A7C3502C04FABB6E98D5863FD2A8E057FC13312FB5746B9E46CD098A");
				bof = false;
			} else
				params = getVector("CC82B866E73E2A9049A57F5301D4FB1DE2FBC3905E896A34D81D2F7501A7BC463B5920B6C76C4FEEF294830A1DA1D87593557F071C813B26AEF0D86DC249BAE4");
		else
			params = sbox;
		int i, j, sbi=0;
		// In this layout, for table i, byte i*16+8+j supplies the high output nibble (its high
		// nibble first, then its low). Bytes i*16..i*16+7 supply the low nibble in the same order,
		// giving entry j*32+h*16+sb*2+t. The 8x2x8x2 loops fill 256 entries per table.
		if(bof){
			for(i=0; i<=3; i++)
				for(j=0; j<=7; j++){
					int h1 = (params[i*16+8+j]&0xF0);
					for(int sb=0; sb<=7; sb++){
						int n = ((params[i*16+sb]>>4)&0x0F) + h1;
						// Placing n at byte i, then adding its left shift by 11 to its right shift
						// by 21, rotates it left by 11; the two parts never overlap. Example:
						// n=0x80 at i=3 is 0x80000000, which becomes 0x400.
						sboxTables[sbi++] = (n<<(8*i)<<11)+(n<<(8*i)>>>21);
						n = (params[i*16+sb]&0x0F) + h1;
						sboxTables[sbi++] = (n<<(8*i)<<11)+(n<<(8*i)>>>21);
					}
					h1=(params[i*16+8+j]<<4&0xF0);
					for(int sb=0; sb<=7; sb++){
						int n = ((params[i*16+sb]>>4)&0x0F) + h1;
						sboxTables[sbi++] = (n<<(8*i)<<11)+(n<<(8*i)>>>21);
						n = (params[i*16+sb]&0x0F) + h1;
						sboxTables[sbi++] = (n<<(8*i)<<11)+(n<<(8*i)>>>21);
					}
				}
		} else
			for(i=0; i<=3; i++)
				for(j=0; j<=255; j++){
					// The low nibble of j selects the byte that gives the low output nibble, and
					// the high nibble of j selects the byte that gives the high output nibble.
					// Example: i=0, j=0x3A combines params[10]&0x0F with params[3]&0xF0.
					int n = (params[(j&0x0F)+i*16]&0x0F) + (params[((j>>4)&0x0F)+i*16]&0xF0);
					sboxTables[i*256+j] = (n<<(8*i)<<11)+(n<<(8*i)>>>21);
				}

		if(iv == null)
			ClearVec(initialHash);
		else
			System.arraycopy(iv, 0, initialHash, 0, 32);
		// Clear must come last so that hashState starts from the initialHash just set.
		Clear();
	}

	/**
	 * Adds messageBlock into checksumState as 256-bit little-endian integers. sum>>8 carries 0 or
	 * 1 into the next byte, and the carry out of byte 31 is dropped. Example: 0xFF + 0x01 stores
	 * 0x00 and carries 1.
	 */
	private void AddChecksum() {
		int sum=0;
		for(int i=0; i<32; i++)
			checksumState[i] = (byte)(sum = ((checksumState[i]&0x0FF) + (messageBlock[i]&0x0FF) + (sum>>8)));
	}

	private void ClearVec(byte[] v) {
		for(int i=0; i<32; i++)
			v[i] = 0;
	}

	private void EncSS(int offset) { // offset is the first of four 16-bit state words to fill;
									 // the 8 input bytes start in hashState at offset*2
		int ss, n, r;
		// The eight bytes form two little-endian words: ss from the first four, n from the last
		// four.
		ss =  (hashState[0+offset*2]&0x000000FF)
				| ((hashState[1+offset*2]&0x000000FF)<<8)
				| ((hashState[2+offset*2]&0x000000FF)<<16)
				| ((hashState[3+offset*2]&0x000000FF)<<24);
		n =   (hashState[4+offset*2]&0x000000FF)
				| ((hashState[5+offset*2]&0x000000FF)<<8)
				| ((hashState[6+offset*2]&0x000000FF)<<16)
				| ((hashState[7+offset*2]&0x000000FF)<<24);
		// Twelve double rounds use keys 0..7 three times in order, since (i*2)&7 cycles 0,2,4,6.
		// The loop below then uses them from 7 down to 0, for 32 rounds in total. Each round adds
		// a key to one half, substitutes all four bytes, and XORs the result into the other half.
		for(int i=0; i<12; i++){
			r=(Key[(i*2)&7]+ss);
			n ^= (sboxTables[r&0xff]^sboxTables[256+((r>>>8)&0xff)]^sboxTables[512+((r>>>16)&0xff)]^sboxTables[768+(r>>>24)]);
			r=(Key[((i*2)&7)+1]+n);
			ss ^= (sboxTables[r&0xff]^sboxTables[256+((r>>>8)&0xff)]^sboxTables[512+((r>>>16)&0xff)]^sboxTables[768+(r>>>24)]);
		}
		for(int i=0; i<4; i++){
			r=(Key[7-2*i]+ss);
			n ^= (sboxTables[r&0xff]^sboxTables[256+((r>>>8)&0xff)]^sboxTables[512+((r>>>16)&0xff)]^sboxTables[768+(r>>>24)]);
			r=(Key[6-2*i]+n);
			ss ^= (sboxTables[r&0xff]^sboxTables[256+((r>>>8)&0xff)]^sboxTables[512+((r>>>16)&0xff)]^sboxTables[768+(r>>>24)]);
		}
		// n is stored before ss, so the two halves come out in the opposite order from how they
		// were read.
		stateWords[0+offset]=(short)n;		stateWords[1+offset]=(short)(n>>16);
		stateWords[2+offset]=(short)ss;		stateWords[3+offset]=(short)(ss>>16);

	}

	/**
	 * hashState must stay unchanged until XorS(hashState) has used it. Each EncSS call reads it
	 * and the final mix XORs it in, so only the closing loop may overwrite it.
	 */
	private void HashStep(byte[] block) {
		int i,j;
		for(i=0; i<8; i++)
			leftWords[i] = (hashState[0+i*4]&0x000000FF)
					| ((hashState[1+i*4]&0x000000FF)<<8)
					| ((hashState[2+i*4]&0x000000FF)<<16)
					| ((hashState[3+i*4]&0x000000FF)<<24);
		for(i=0; i<8; i++)
			rightWords[i] = (block[0+i*4]&0x000000FF)
					| ((block[1+i*4]&0x000000FF)<<8)
					| ((block[2+i*4]&0x000000FF)<<16)
					| ((block[3+i*4]&0x000000FF)<<24);
		// The first key comes from hashState XOR block directly; later keys come from transformed
		// copies of both.
		XorUVtPEncS(leftWords, rightWords, 0);
		for(j=1; j<4; j++){
			// TransformA02 equals two applications of TransformA01, so V advances twice as fast as
			// U.
			TransformA01(leftWords);
			TransformA02(rightWords);
			// The constant is XORed into U only before the third key. U keeps it, so it also flows
			// into the fourth key.
			if(j==2){
				leftWords[0] ^= 0xFF00FF00;
				leftWords[1] ^= 0xFF00FF00;
				leftWords[2] ^= 0x00FF00FF;
				leftWords[3] ^= 0x00FF00FF;
				leftWords[4] ^= 0x00FFFF00;
				leftWords[5] ^= 0xFF0000FF;
				leftWords[6] ^= 0x000000FF;
				leftWords[7] ^= 0xFF00FFFF;
			}
			XorUVtPEncS(leftWords, rightWords, j);
		}
		// Shift-mix, XOR in the block, shift once, XOR in the old chaining value, then mix again.
		// This order fixes the digest.
		TransformF12();
		XorS(block);
		TransformF01();
		XorS(hashState);
		TransformF61();
		// Writes stateWords back as little-endian bytes, which become the new chaining value.
		for(i=0; i<16; i++){
			hashState[i*2]=(byte)stateWords[i];
			hashState[i*2+1]=(byte)(stateWords[i]>>8);
		}
	}
	/**
	 * Scratch for U (from hashState) and V (from the block), eight little-endian words each.
	 * HashStep reloads both fully before using them.
	 */
	int[] leftWords = new int[8], rightWords = new int[8];

	/**
	 * Treats the array as four 64-bit pairs y1..y4 and produces y2,y3,y4,y1^y2 in place.
	 */
	private void TransformA01(int[] a) {
		int temp0 = a[0], temp1 = a[1];
		System.arraycopy(a, 2, a, 0, 6);
		a[6] = a[0]^temp0;
		a[7] = a[1]^temp1;
	}

	/**
	 * From y1..y4 gives y3,y4,y1^y2,y2^y3. Example: a[6] = old a[4] ^ old a[2], which is y3^y2.
	 */
	private void TransformA02(int[] a) {
		int temp0 = a[0], temp1 = a[1], temp2 = a[2], temp3 = a[3];
		System.arraycopy(a, 4, a, 0, 4);
		a[4] = temp0^temp2;
		a[5] = temp1^temp3;
		a[6] = a[0]^temp2;
		a[7] = a[1]^temp3;
	}

	/**
	 * Shifts the words down by one and appends the XOR of words 0, 1, 2, 3, 12 and 15, all taken
	 * before the shift.
	 */
	private void TransformF01() {
		int temp = stateWords[0]^stateWords[1]^stateWords[2]
				^stateWords[3]^stateWords[12]^stateWords[15];
		System.arraycopy(stateWords, 1, stateWords, 0, 15);
		stateWords[15] = (short)temp;
	}

	private void TransformF12() { // combined shift-and-xor mixing of the 16-bit state words
		// All inputs are saved first, because the outputs overwrite stateWords in place. Later
		// lines reuse both saved words and freshly written outputs, such as stateWords[5] in the
		// line for word 7.
		short temp0 = stateWords[0], temp1 = stateWords[1], temp2 = stateWords[2],
				temp3 = stateWords[3], temp4= stateWords[4], temp5= stateWords[5],
				temp6= stateWords[6], temp7= stateWords[7], temp8= stateWords[8],
				temp9= stateWords[9], temp10=stateWords[10], temp11=stateWords[11],
				temp12=stateWords[12], temp13=stateWords[13], temp14=stateWords[14],
				temp15=stateWords[15];
		stateWords[0] = temp12;		stateWords[1] = temp13;		stateWords[2] = temp14;		stateWords[3] = temp15;
		stateWords[5] = (short)(temp0^temp4^temp12^temp13^temp15);
		stateWords[7] = (short)(stateWords[5] ^temp2^temp6^temp14^temp15);
		stateWords[6] = (short)(stateWords[7] ^temp3^temp4^temp5^temp6^temp15);
		stateWords[4] = (short)(stateWords[6] ^temp1^temp5^temp13^temp14);
		stateWords[8] = (short)(stateWords[6] ^temp0^temp1^temp2^temp7^temp12);
		stateWords[9] = (short)(stateWords[7] ^temp1^temp2^temp3^temp8^temp13);
		stateWords[10] = (short)(stateWords[8] ^temp2^temp3^temp4^temp9^temp14);
		stateWords[11] = (short)(stateWords[9] ^temp3^temp4^temp5^temp10^temp15);
		stateWords[12] = (short)(temp0 					^temp3^temp6^temp7^temp9^temp11^temp12^temp13);
		stateWords[13] = (short)(stateWords[9] ^temp0					^temp3^temp6^temp7^temp10^temp13);
		stateWords[14] = (short)(stateWords[6] ^temp0					^temp3^temp8^temp9^temp11^temp12);
		stateWords[15] = (short)(stateWords[7] ^temp1				^temp4^temp9^temp10^temp12^temp13);
	}

	private void TransformF61() { // combined shift-and-xor mixing of the 16-bit state words
		short temp0 = stateWords[0], temp1 = stateWords[1], temp2 = stateWords[2],
				temp3 = stateWords[3], temp4= stateWords[4], temp5= stateWords[5],
				temp6= stateWords[6], temp7= stateWords[7], temp8= stateWords[8],
				temp9= stateWords[9], temp10=stateWords[10], temp11=stateWords[11],
				temp12=stateWords[12], temp13=stateWords[13], temp14=stateWords[14],
				temp15=stateWords[15];
		// Each output combines saved words with an earlier output, so the line order is a
		// dependency order and must not be rearranged.
		stateWords[0] = (short)(temp1^temp3^temp7^temp10^temp11^temp13^temp14^temp15);
		stateWords[14]= (short)(stateWords[0] 											^temp0^temp6^temp8^temp15);
		stateWords[1] = (short)(stateWords[14] 								^temp4^temp6^temp7^temp10^temp13);
		stateWords[5] = (short)(stateWords[1] ^temp1^temp2 								^temp7^temp11^temp13);
		stateWords[6] = (short)(stateWords[1]             ^temp0				^temp5			^temp9^temp11			^temp15);
		stateWords[2] = (short)(stateWords[6] ^temp2^temp3 											^temp8			^temp12^temp14);
		stateWords[15] = (short)(stateWords[2]            ^temp5			^temp7			^temp8			^temp11			^temp14);
		stateWords[13] = (short)(stateWords[0]            ^temp3			^temp5^temp6							^temp9			^temp12);
		stateWords[3] = (short)(stateWords[13]            ^temp0			^temp7			^temp9			^temp11			^temp14);
		stateWords[4] = (short)(stateWords[0]             ^temp0			^temp1			^temp6							^temp10			^temp12);
		stateWords[7] = (short)(stateWords[3] ^temp3 				^temp4										^temp9			^temp13			^temp15);
		stateWords[8] = (short)(stateWords[13]				 ^temp2			^temp4										^temp9			^temp12			^temp14			^temp15);
		stateWords[9] = (short)(stateWords[4]             ^temp0			^temp2							^temp5			^temp8			^temp13			^temp15);
		stateWords[10] = (short)(stateWords[4]             ^temp0			^temp4										^temp8			^temp9			^temp11			^temp14);
		stateWords[11] = (short)(stateWords[5]             ^temp1			^temp5										^temp9			^temp10			^temp12			^temp15);
		stateWords[12] = (short)(stateWords[7]             ^temp1			^temp3										^temp8			^temp11			^temp13			^temp14);
	}

	/**
	 * Bytes 2i and 2i+1 form a little-endian 16-bit word that is XORed into stateWords[i].
	 */
	private void XorS(byte[] hash) {
		for(int i=0; i<16; i++)
			stateWords[i] = (short)(stateWords[i]^((hash[i*2]&0x00000FF)|((hash[i*2+1]&0x000000FF)<<8)));
	}

	private void XorUVtPEncS(int[] a, int[] b, int offset) {
		int h11, h12, h21, h22, h31, h32, h41, h42;
		h11 = a[0]^b[0];	h21 = a[1]^b[1];	h31 = a[2]^b[2];	h41 = a[3]^b[3];
		h12 = a[4]^b[4];	h22 = a[5]^b[5];	h32 = a[6]^b[6];	h42 = a[7]^b[7];
		// the key is the byte-wise transposition of a^b: even words give Key[0..3], odd words Key[4..7]
		Key[0] = (h11&0x000000FF)|((h31&0x000000FF)<<8)|((h12&0x000000FF)<<16)|((h32&0x000000FF)<<24);
		Key[1] = ((h11&0x0000FF00)>>>8)|((h31&0x0000FF00))|((h12&0x0000FF00)<<8)|((h32&0x0000FF00)<<16);
		Key[2] = ((h11&0x00FF0000)>>>16)|((h31&0x00FF0000)>>>8)|((h12&0x00FF0000))|((h32&0x00FF0000)<<8);
		Key[3] = (h11>>>24)|((h31&0xFF000000)>>>16)|((h12&0xFF000000)>>>8)|((h32&0xFF000000));
		Key[4] = (h21&0x000000FF)|((h41&0x000000FF)<<8)|((h22&0x000000FF)<<16)|((h42&0x000000FF)<<24);
		Key[5] = ((h21&0x0000FF00)>>>8)|((h41&0x0000FF00))|((h22&0x0000FF00)<<8)|((h42&0x0000FF00)<<16);
		Key[6] = ((h21&0x00FF0000)>>>16)|((h41&0x00FF0000)>>>8)|((h22&0x00FF0000))|((h42&0x00FF0000)<<8);
		Key[7] = (h21>>>24)|((h41&0xFF000000)>>>16)|((h22&0xFF000000)>>>8)|((h42&0xFF000000));
		// offset<<2 maps key number j to stateWords 4j..4j+3 and hashState bytes 8j..8j+7.
		// Example: j=2 encrypts bytes 16..23.
		EncSS(offset<<2);
	}

	/**
	 * Reads hex from the last character back, so the string is a little-endian number: "0A1B"
	 * gives {0x1B, 0x0A}. With odd length, the first character sits alone in the low nibble of the
	 * last byte. A non-hex character makes Integer.parseInt throw NumberFormatException.
	 */
	public static byte[] getVector(String s){
		byte[] v = new byte[(s.length()+1)>>1];
		for(int j=s.length()-1, k=0; j>=0; j--, k++)
			v[k>>1] |= Integer.parseInt(s.substring(j,j+1), 16)<<((k&1)*4);
		return v;
	}

	/**
	 * messageBlock is not zeroed: with MPos at 0, each byte is overwritten before it is read
	 * again.
	 */
	public void Clear(){
		System.arraycopy(this.initialHash, 0, this.hashState, 0, 32);
		for(int i=0; i<checksumState.length; i++)
			checksumState[i] = 0;
		this.ByteLen = 0;
		this.MPos = 0;
	}

	public void Hash(byte[] data, int count) {
		Hash(data, 0, count);
	}

	/**
	 * A message may arrive in any number of pieces; a block is processed only once 32 bytes are
	 * buffered, so how the message is split does not change the digest. A count of 0 does nothing,
	 * and data must hold offset+count bytes.
	 */
	public void Hash(byte[] data, int offset, int count) {
		ByteLen += count;
		while(count > 0){
			messageBlock[MPos] = data[offset++];
			count--;
			// &31 wraps 32 back to 0, which signals a full block.
			MPos = (MPos+1) & 31;
			if(MPos == 0){
				AddChecksum();
				HashStep(messageBlock);
			}
		}
	}

	public byte[] HashEnd() {
		// A message ending on a block boundary, including an empty one, gets no padded block.
		if(MPos > 0){
			for(int i = MPos; i<32; i++)
				messageBlock[i] = 0;
			AddChecksum();
			HashStep(messageBlock);
		}
		final int bits = 3;
		ClearVec(messageBlock);
		// The length block holds the bit count ByteLen*8 as a little-endian integer in bytes 0..8.
		// Example: ByteLen=100 gives 0x320, so byte 0 is 0x20 and byte 1 is 100>>>5 = 3.
		messageBlock[0] = (byte)(ByteLen<<bits);
		for(int i = 1; i<9; i++)
			messageBlock[i] = (byte)(ByteLen>>>(i*8-bits));
		// The length block and the checksum are hashed without being added to the checksum.
		HashStep(messageBlock);
		HashStep(checksumState);
		byte[] digest = new byte[32];
		System.arraycopy(hashState, 0, digest, 0, 32);
		// The digest is copied out before Clear, so the returned array is unaffected by later use
		// of the instance.
		Clear();
		return digest;
	}

	@Override
	public Object clone() {
		// The clone is built with the built-in tables and then receives this instance's
		// sboxTables, so custom tables carry over. Key, stateWords and the word scratch arrays are
		// not copied, since every step rewrites them before reading.
		Gost34311 clone = new Gost34311(null, this.initialHash);
		System.arraycopy(sboxTables, 0, clone.sboxTables, 0, sboxTables.length);
		System.arraycopy(hashState, 0, clone.hashState, 0, hashState.length);
		System.arraycopy(checksumState, 0, clone.checksumState, 0, checksumState.length);
		System.arraycopy(messageBlock, 0, clone.messageBlock, 0, messageBlock.length);
		clone.ByteLen = this.ByteLen;
		clone.MPos = this.MPos;
		return clone;
	}

	/**
	 * Returns the byte count and copies of hashState, checksumState and messageBlock; MPos is not
	 * included.
	 */
	public Object[] getState() throws CloneNotSupportedException{
		return new Object[]{new Long(ByteLen), hashState.clone(), checksumState.clone(), messageBlock.clone()};
	}
}
