/*
 * Wraps a content key for the holder of an elliptic-curve public key taken from a certificate,
 * using one of two schemes chosen by the low byte of the schema. The constructor loads the curve,
 * the recipient point and a 64-byte S-box from the certificate, and it sets initialized only if
 * every step succeeds. wrap then dispatches to one of two methods. wrapUaP112 hands an
 * ephemeral-key shared secret to a symmetric wrapping algorithm from the factory. wrapAvtorKt
 * builds the whole wrapped structure itself. Results are left in ephKey, ukm and wrappedKey for
 * the getters, so they are read after wrap returns true.
 */
package ua.minevan.DsLib.Algorithms;

import java.math.BigInteger;
import java.util.Arrays;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.jalnedex.author.cryptolib.EcDHKD;
import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.jalnedex.author.cryptolib.Gost28147;

public class KeyWrapDstu4145 extends KeyWrapAlg
{
	// S-box по умолчанию, если в сертификате не указан свой
	private static byte []gostDefaultSBox	= {
	    (byte)0xA9, (byte)0xD6, (byte)0xEB, (byte)0x45, (byte)0xF1, (byte)0x3C, (byte)0x70, (byte)0x82,
	    (byte)0x80, (byte)0xC4, (byte)0x96, (byte)0x7B, (byte)0x23, (byte)0x1F, (byte)0x5E, (byte)0xAD,
	    (byte)0xF6, (byte)0x58, (byte)0xEB, (byte)0xA4, (byte)0xC0, (byte)0x37, (byte)0x29, (byte)0x1D,
	    (byte)0x38, (byte)0xD9, (byte)0x6B, (byte)0xF0, (byte)0x25, (byte)0xCA, (byte)0x4E, (byte)0x17,
	    (byte)0xF8, (byte)0xE9, (byte)0x72, (byte)0x0D, (byte)0xC6, (byte)0x15, (byte)0xB4, (byte)0x3A,
	    (byte)0x28, (byte)0x97, (byte)0x5F, (byte)0x0B, (byte)0xC1, (byte)0xDE, (byte)0xA3, (byte)0x64,
	    (byte)0x38, (byte)0xB5, (byte)0x64, (byte)0xEA, (byte)0x2C, (byte)0x17, (byte)0x9F, (byte)0xD0, 
	    (byte)0x12, (byte)0x3E, (byte)0x6D, (byte)0xB8, (byte)0xFA, (byte)0xC5, (byte)0x79, (byte)0x04
	    };
	
    private static final int kwmP112 = 0;
    private static final int kwmAVTOR_KT = 1;
    /*
     *	Определение допустимых комбинаций флагов для AlgSchema
     *	D7D6D5D4D3D2D1D0 - младший байт AlgSchema (номер алгоритма)
     *	D10D9D8 - старший байт AlgSchema
     */
    private static final int kwmP112_COMP	= 0x100;
    private static final int kwmP112_NOCF	= 0x200;
    private static final int kwmP112_UKM	= 0x400;	// сгенерировать UKM

    
    
	private byte[]				ephKey;
	private byte[]				ukm;
	private byte[]				wrappedKey;
	
	/**
	 * S-box passed to the key derivation in wrapAvtorKt. The constructor fills it from the
	 * certificate's SxQ element or from gostDefaultSBox.
	 */
	private byte[] certSBox = new byte[64];
	private CryptoAlgorithmFactory algs;
	private int schema;
	private String kdfOid;
	private byte[] wrapPm;
	private int cfrMode;
	/**
	 * When this is set together with the kwmP112_COMP flag, wrapUaP112 discards any shared secret
	 * whose first byte is zero and retries with a new ephemeral key.
	 */
	private boolean n739bugMode;
	private boolean initialized;
	private Ecc4145 ecc;
	private EcPoint keyQ;
	/**
	 * True when the certificate's public-key algorithm OID matches the one tested in the
	 * constructor. wrapUaP112 then keeps the x coordinate in the byte order toByteArray returns
	 * instead of reversing it.
	 */
	private boolean formatMSB;
	
	/**
	 * Reverses the array in place; for an odd length the middle byte stays put.
	 */
	private static void reverse(byte[] p) {
		for (int i = 0; i < p.length / 2; ++i) {
			byte c = p[i];
			p[i] = p[p.length - i - 1];
			p[p.length - i - 1] = c;
		}
	}
	
	private boolean wrapAvtorKt(byte[] key) {
		EcDHKD ecc = new EcDHKD(this.ecc, certSBox, true);
		// The result is read by position: index 1 is the shared secret and index 2 is the
		// ephemeral point. This derivation runs before the 32-byte key length check.
		Object[] res = ecc.DeriveKeySend(keyQ);
		byte[] secret = (byte[])res[1];
		EcPoint P = (EcPoint)res[2];
		
		if (key.length != 32)
			return false;
		byte[] mac = new byte[6];
		byte[] text = new byte[key.length+10];
		
		Gost28147 cipher = new Gost28147(MessageDigestGost34311.convertSBoxToU2L(gostDefaultSBox), secret);
		cipher.MAC(key, key.length);
		// The 4-byte MAC of the plain key lands at offsets 2 to 5. The first two bytes are then
		// set to an octet-string header of tag 4 and length 4.
		cipher.GetMAC4(mac, 2);
		mac[0] = 4;
		mac[1] = 4;
		
		// текст зашифровывается основном режиме ГОСТ и поэтому
		// в начале текста записывается значение синхропосылки
		byte[] sync = new byte[8];
		algs.generateRandom(sync);
		System.arraycopy(sync, 0, text, 2, 8);
		System.arraycopy(key, 0, text, 10, key.length);
		// режим шифрования - сеть шифров
		cipher.SetSync(sync);
		// Only the 32 key bytes from offset 10 are encrypted; the synchronisation bytes at offsets
		// 2 to 9 stay in clear. With a 32-byte key the header becomes 0x04, 40.
		cipher.M2Enc(text, 10, key.length);
		
    	text[0] = 0x04;
    	text[1] = (byte)(key.length + 8);
		Arrays.fill(secret, (byte)0);
		
        byte[] enc = ecc.toByteArray(P.x);
        // This scheme always stores x with its bytes reversed, whatever formatMSB says.
        reverse(enc);
        
        ephKey = new byte[2 + enc.length];
        ephKey[0] = 0x04;
        ephKey[1] = (byte)enc.length;
        System.arraycopy(enc, 0, ephKey, 2, enc.length);

        byte[] encAlgorithmHeader = {
    		    (byte)0x06, (byte)0x0B, (byte)0x2B, (byte)0x06, 
    		    (byte)0x01, (byte)0x04, (byte)0x01, (byte)0x81,
    		    (byte)0xDA, (byte)0x56, (byte)0x02, (byte)0x04, 
    		    (byte)0x02
    		    };
        
        // The layout is a SEQUENCE tag and length, then the 13-byte header, ephKey, text and mac.
        // With a 32-byte x coordinate that gives 2+13+34+42+6 = 97 bytes and a length byte of 95.
        // The one-byte length only holds while the content stays below 128 bytes.
        wrappedKey = new byte[2 + 13 + ephKey.length + text.length + mac.length];
        wrappedKey[0] = (byte)0x30;
        wrappedKey[1] = (byte)(wrappedKey.length - 2);
        System.arraycopy(encAlgorithmHeader, 0, wrappedKey, 2, encAlgorithmHeader.length);
        System.arraycopy(ephKey, 0, wrappedKey, encAlgorithmHeader.length + 2, ephKey.length);
        System.arraycopy(text, 0, wrappedKey, encAlgorithmHeader.length + ephKey.length + 2, text.length);
        System.arraycopy(mac, 0, wrappedKey, encAlgorithmHeader.length + ephKey.length + text.length + 2, mac.length);
        
        // The ephemeral point travels inside wrappedKey, so getEphemeralKey returns null after
        // this scheme.
        ephKey = null;
		return true;
	}
	
	private boolean wrapUaP112(byte[] key) {
		
		byte[] secret = null;
		// At most 49 attempts are made (z from 0 to 0x30). ephKey is rebuilt on each attempt, so
		// it always matches the secret that is kept. If every attempt is rejected, the last secret
		// is used anyway.
		for (int z = 0; z <= 0x30; ++z) {
		
			BigInteger d = ecc.GeneratePrivateKey();
			EcPoint P = ecc.CalcPublicKey(d);
	        byte[] enc = ecc.toByteArray(P.x);
	        if (!formatMSB)
	        	reverse(enc);
	        
	        ephKey = new byte[2 + enc.length];
	        ephKey[0] = 0x04;
	        ephKey[1] = (byte)enc.length;
	        System.arraycopy(enc, 0, ephKey, 2, enc.length);
					
			secret = ecc.DeriveSharedSecret(d, keyQ, cfrMode);
			if (secret == null) {
				return false;
			}

			if (n739bugMode && (schema & kwmP112_COMP)!=0 && secret[0] == 0) {
				continue;
			}
			break;
		}
		
		// With the UKM flag, 64 random bytes are generated and passed to the wrapping algorithm.
		// Otherwise ukm keeps its previous value, which is null on a fresh instance.
		if ((schema & kwmP112_UKM)!=0) {
			ukm = new byte[64];
			algs.generateRandom(ukm);
		}
		
		SymmetricWrappingAlg kw = algs.getSymmetricWrappingAlg(kdfOid, wrapPm, secret, ukm, 0);
		if (kw == null)
			return false;
		
		wrappedKey = kw.wrap(key);
		Arrays.fill(secret, (byte)0);
		return wrappedKey != null;
	}
	
	KeyWrapDstu4145(int schema, String kdfOid, byte[] wrapPm, Certificate c, CryptoAlgorithmFactory algs) {
		this.algs = algs;
		this.schema = schema;
		this.kdfOid = kdfOid;
		this.wrapPm = wrapPm;
		// The default shared-secret mode is 1; the OID checks below switch it to 0, enable
		// n739bugMode, or both.
		this.cfrMode = 1;
		n739bugMode = false;
		
		if (kdfOid.equals("1.2.804.2.1.1.1.1.3.4")) {
			// КСВ=COFACTOR, затем уменьшение
			n739bugMode = true;
		}
		
		if (kdfOid.equals("1.2.804.2.1.1.1.1.3.5")) {
			// КСВ=NONE_CCH, затем уменьшение
			cfrMode = 0;
			n739bugMode = true;
		}
		
		if (kdfOid.equals("1.2.804.2.1.1.1.1.3.8")) {
			// КСВ=NONE_CCH, без уменьшения
			cfrMode = 0;
		}
		
		if (kdfOid.equals("1.2.804.2.1.1.1.1.3.7.6")) {
			// KeyWrap_DSTU_NOCF
			cfrMode = 0;
		}
		
		initialized = false;
		ecc = new Ecc4145(algs.getRandomNumberAlg(false, 0, null));
		keyQ = new EcPoint();
		
		// Every early return in this constructor leaves initialized false, so wrap later returns
		// false without producing any output.
		if (!MessageVerifierDstu4145.initializeEccByCert(c, ecc, keyQ))
			return;
		
		formatMSB = c.getPublicKeyAlgOid().equals("1.2.804.2.1.1.1.1.3.1.1.1.1");
		byte[] prms = c.getPublicKeyAlgParams();
		
		if (!Ddec.DerIsElementPresent(prms, "SxQ")) {
			System.arraycopy(gostDefaultSBox, 0, certSBox, 0, 64);
		} else {
			try {
				byte[] sBox = Ddec.DerGetElementBuf(prms, "SxQ");
				if (sBox.length == 64) {
					System.arraycopy(sBox, 0, certSBox, 0, 64);
				} else {
					// A buffer that is not 64 bytes long is read as 128 half-byte entries,
					// combined in pairs with the high half first. For example, 0x0A followed by
					// 0x09 gives 0xA9.
					for (int i=0; i < 64; ++i) {
						certSBox[i] = (byte)(sBox[i*2] * 0x10 + sBox[i*2+1]);
					}
				}
			} catch (DdecException e) {
				return;
			}
		}
		initialized = true;
	}

	@Override
	public String getOid() {
		// The AVTOR_KT scheme reports a fixed OID with encoded NULL parameters. P112 reports the
		// KDF OID and parameters given to the constructor.
		if (this.schema == kwmAVTOR_KT)
			return "1.2.804.2.1.1.1.1.3.1.1";
		return kdfOid;
	}
	
	@Override
	public byte[] getParams() {
		if (this.schema == kwmAVTOR_KT)
			return new byte[] {(byte)0x05, (byte)0x00};
		return wrapPm;
	}

	@Override
	public byte[] getEphemeralKey() {
		return ephKey;
	}

	@Override
	public byte[] getWrappedKey() {
		return wrappedKey;
	}
	
	@Override
	public byte[] getUkm() {
		return ukm;
	}
		
	@Override
	public boolean wrap(byte[] key) {
		if (!initialized) 
			return false;
		// Only the low byte selects the scheme; the upper bits are flags read by wrapUaP112. Any
		// other scheme number returns false.
		switch (schema & 0xFF) {
		case kwmP112:
			return wrapUaP112(key);
		case kwmAVTOR_KT:
			return wrapAvtorKt(key);
		}
		return false;
	}
}
