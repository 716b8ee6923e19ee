/*
 * Wraps a content key for the holder of an elliptic-curve public key from a certificate. Each wrap
 * call makes a fresh ephemeral key pair and derives a shared secret with the recipient point. It
 * then hands that secret to the symmetric wrapping algorithm the factory builds for kdfOid, and
 * keeps the encoded ephemeral point and the wrapped key for the getters.
 */
package ua.minevan.DsLib.Algorithms;

import java.math.BigInteger;
import java.util.Arrays;

import ua.minevan.DsLib.Certificate;
import ua.jalnedex.author.cryptolib.EcPointX962;
import ua.jalnedex.author.cryptolib.EccX962;

public class KeyWrapEcdh extends KeyWrapAlg
{
	private byte[]				ephKey;
	private byte[]				wrappedKey;
	
	private CryptoAlgorithmFactory algs;
	private String kdfOid;
	private byte[] wrapPm;
	private int cofactorMode;
	private boolean initialized;
	private EccX962 ecc;
	private EcPointX962 keyQ;

	KeyWrapEcdh(int schema, String kdfOid, byte[] wrapPm, Certificate c, CryptoAlgorithmFactory algs) {
		this.algs = algs;
		this.kdfOid = kdfOid;
		this.wrapPm = wrapPm;
		this.cofactorMode = 1;
		
		// These KDF OIDs derive the secret with cofactor mode 0; every other OID keeps mode 1.
		if (kdfOid.startsWith("1.3.132.1.11.") || // для KDF CoFactor-Mode всегда 0
			kdfOid.equals("1.3.133.16.840.63.0.2")) {
			cofactorMode = 0;
		}
		
		initialized = false;
		ecc = new EccX962(algs.getRandomNumberAlg(false, 0, null));
		keyQ = new EcPointX962();
		
		if (!MessageVerifierEcdsa.initializeEcdsaByCert(c, ecc, keyQ))
			return;

		initialized = true;
	}

	@Override
	public String getOid() {
		return kdfOid;
	}
	
	@Override
	public byte[] getParams() {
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
	public boolean wrap(byte[] key) {
		
		if (!initialized)
			return false;
		
		BigInteger d = ecc.GeneratePrivateKey();
		EcPointX962 P = ecc.CalcPublicKey(d);
        // The encoded ephemeral point is overwritten on every call. It is set before the wrapping
        // step, so it changes even when wrap returns false.
        ephKey = ecc.toByteArray(P);
		byte[] secret = ecc.DeriveSharedSecret(d, keyQ, cofactorMode);
		
		SymmetricWrappingAlg kw = algs.getSymmetricWrappingAlg(kdfOid, wrapPm, secret, null, 0);
		if (kw == null)
			return false;
		
		wrappedKey = kw.wrap(key);
		Arrays.fill(secret, (byte)0);
		return wrappedKey != null;
	}
}
