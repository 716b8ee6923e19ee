/*
 * Holds an elliptic-curve private key and uses it for signing and key agreement; the key is either
 * parsed from a PKCS#8 encoding or newly generated and then encoded as PKCS#8. The constructor
 * configures the EccX962 instance from the curve parameters through initializeEccByParams, then
 * fills encodedKey, keyBytesMsb and privKey, which every later method reads. Signing is streamed:
 * signatureUpdate feeds a digest object created on first use, and signatureGet finishes that
 * digest and signs it. decryptSessionKey derives a shared secret through agreementCreateSecret and
 * unwraps the session key with it, and cleanup zeroes the key bytes.
 */
package ua.minevan.DsLib.PrivateKeys;

import java.math.BigInteger;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.SymmetricWrappingAlg;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidParamException;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;
import ua.jalnedex.author.cryptolib.EcPointX962;
import ua.jalnedex.author.cryptolib.EccX962;

public class PrivateKeyEcdsaPkcs8 extends PrivateKeyEcdsaAbstract {

	private EccX962 ecc = null;
	private MessageDigestAlg digestAlg;
	/**
	 * True from the first digestUpdate after a digestGet until the next digestGet; while it is
	 * false, the next update builds a fresh digest object from the current digest OID.
	 */
	private boolean digestInitialized = false;
	
	private byte[] encodedKey;
	private byte[] algParams;
	private String algOid;
	
	/**
	 * Private scalar as unsigned big-endian bytes; for generated keys it is exactly (bits+7)/8
	 * bytes long, so the DER octet string has a fixed width.
	 */
	private byte[] keyBytesMsb;
	private BigInteger privKey;
	
	private CryptoAlgorithmFactory algs;
	
	public PrivateKeyEcdsaPkcs8(
			byte[] encodedKey, 
			String optAlgOid,
			int desiredKeyLength,
			byte[] optAlgParams,
			CryptoAlgorithmFactory algs) throws DsException {
		this.algs = algs;
		ecc = new EccX962(algs.getRandomNumberAlg(false, 0, null));
		// When an encoding is given, the other arguments are ignored and the OID, curve parameters
		// and scalar all come from it; a missing OID is rejected before the curve is configured.
		if (encodedKey != null) {
			this.encodedKey = encodedKey.clone();
			this.algOid = Ddec.TryGetElementOid(encodedKey, "SiSD");
			this.algParams = Ddec.TryGetElementBuf(encodedKey, "SiSdx");
			if (this.algOid == null) throw new DsInvalidParamException(); 
			if (!PrivateKeyEcdsaPkcs8.initializeEccByParams(this.algOid, this.algParams, ecc)) {
	    		throw new DsAlgorithmException("Bad ECDSA Params");
			}
			keyBytesMsb = Ddec.TryGetElementBuf(encodedKey, "SisQSiQ");
			if (keyBytesMsb == null) throw new DsAlgorithmException("Bad Format");
			
			// Signum 1 reads the bytes as unsigned, so a set top bit does not give a negative
			// scalar.
			privKey = new BigInteger(1, keyBytesMsb);
			
		} else {
			// Without an encoding a new key is generated; the fixed default OID is used when none
			// is given, and the parameters fall back to those chosen for desiredKeyLength.
			this.algOid = ((optAlgOid == null) ? "1.2.840.10045.2.1": optAlgOid);
			this.algParams = optAlgParams;
			if (this.algParams == null) this.algParams = getParamsByKeylen(desiredKeyLength);
			if (!PrivateKeyEcdsaPkcs8.initializeEccByParams(this.algOid, this.algParams, ecc)) {
	    		throw new DsAlgorithmException("Bad ECDSA Params");
			}
	
			privKey = ecc.GeneratePrivateKey();
			
			// fit the big-endian value to the key length via little-endian form
			keyBytesMsb = privKey.toByteArray();
			ArrayUtil.reverse(keyBytesMsb);
			// Example: on a 256-bit curve the target is (256+7)/8 = 32 bytes. A 33-byte
			// toByteArray result that starts with a sign zero is reversed so the zero sits last,
			// cut to 32 bytes, and reversed back. A shorter value gets zero bytes at its high end
			// instead.
			keyBytesMsb = ArrayUtil.resizeOf(keyBytesMsb, (ecc.GetKeyLength() + 7) / 8);
			ArrayUtil.reverse(keyBytesMsb);

			byte[] pubKeyBytes = ecc.toByteArray(ecc.CalcPublicKey(privKey));
			
			// The outer sequence holds version 0, an algorithm sequence with the OID and curve
			// parameters, and an octet string. That octet string wraps an inner sequence of
			// version 1, the scalar and the public point under tag [1].
			DerEncoder enc = new DerEncoder();
			enc.SeqBegin();
			enc.addInteger(0);
			enc.SeqBegin();
			enc.addOid(this.algOid);
			enc.addDerParams(this.algParams);
			enc.SeqEnd();
			enc.OctetBegin();
			enc.SeqBegin();
			enc.addInteger(1);
			enc.addOctets(keyBytesMsb);
			enc.SpecificBegin(161); //[1] public key
			enc.addBitstring(pubKeyBytes, pubKeyBytes.length, 0);
			enc.SpecificEnd();
			enc.SeqEnd();
			enc.OctetEnd();
			enc.SeqEnd();
			this.encodedKey = enc.getEncoded();
		}
	}

	/**
	 * Configures ecc from DER curve parameters and reports success. Null parameters, a field OID
	 * other than the prime-field one, undecodable data or a rejected base point all return false,
	 * and ecc may be left partly configured.
	 */
	public static boolean initializeEccByParams(String optAlgOid, byte[] optAlgParams, EccX962 ecc) {
    	if (optAlgParams == null) return false;
		Pointer prm = new Pointer(optAlgParams);
    	// A leading byte of 6 is the DER OID tag, which marks a named curve; any other leading
    	// byte is parsed as an explicit parameter sequence.
    	if (prm.Get() != 6) {
    		try {
    			String paramOid = Ddec.DerGetElementOid(prm, "SiSD");
    			if ((paramOid == null) || !paramOid.equals("1.2.840.10045.1.1")) return false;
    			byte[] q = Ddec.DerGetElementBuf(prm, "SiSdI");
    			ecc.SetBaseField(new BigInteger(q));
    			byte[] a = Ddec.DerGetElementBuf(prm, "SisSQ");
    			BigInteger ba = new BigInteger(1, a);
    			byte[] b = Ddec.DerGetElementBuf(prm, "SisSqQ");
    			BigInteger bb = new BigInteger(1, b);
    			byte[] p = Ddec.DerGetElementBuf(prm, "SissqI");
    			ecc.SetCurve(ba, bb, new BigInteger(p));

    			byte[] point = Ddec.DerGetElementBuf(prm, "SissQ");
    			EcPointX962 ep = ecc.fromByteArrayEP(point, 0, point.length);
    			
    			if (ep == null) return false;
    			if (!ecc.SetBasePoint(ep)) return false;
    		} catch (DdecException e) {
    			return false;
    		}
    	} else {
    		//curve params identified by oid 
			if (!ecc.SetStdParamsByEncodedOid(optAlgParams, 0)) return false;
    	}
    	return true;
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (privKey != null) cleanup();
		super.finalize();
	}

	@Override
	public void cleanup() {
		// Setting privKey to null marks the key as cleaned, so later calls and finalize return
		// early without zeroing again.
		if (privKey == null) return;
		privKey = null;
		Arrays.fill(encodedKey  , (byte) 0);
		Arrays.fill(keyBytesMsb , (byte) 0); 
	}

	@Override
	public byte[] agreementCreateSecret(byte[] anotherSidePubKey, int kdfPreHashAlgId) throws DsException {
		// Null peer keys and those longer than 65+80 = 145 bytes are rejected before the point is
		// decoded.
		if ((anotherSidePubKey == null) || (anotherSidePubKey.length > (65+80))) {
			throw new DsAlgorithmException();
		}
		EcPointX962 point = ecc.fromByteArrayEP(anotherSidePubKey, 0, anotherSidePubKey.length);
		if (point == null) throw new DsAlgorithmException();

		byte[] secret = ecc.DeriveSharedSecret(privKey, point, kdfPreHashAlgId);
		if (secret == null) {
			throw new DsAlgorithmException();
		}
		return secret;
	}

	@Override
	public byte[] getEncoded() {
		return encodedKey.clone();
	}

	@Override
	public PrivateKey clone() {
		try {
			// Copies the key by re-parsing the stored encoding into a new instance with its own
			// EccX962, then copying the digest settings; any failure yields null instead of an
			// exception.
			PrivateKeyEcdsaPkcs8 key = new PrivateKeyEcdsaPkcs8(encodedKey, null, 0, null, algs);
			key.setDigestAlg(getDigestOid(), getDigestParams());
			return key;
		} catch (DsException e) {
			return null;
		}
	}

	@Override
	public byte[] decryptSessionKey(
			String encryptedSsKeyAlgId,byte[] encryptedSsKeyAlgParams, byte[] encodedSessionKeyWrapped,
			String senderPublicKeyAlgId,byte[] encodedPublicKey,
			byte[] ukm) throws DsException {
		//KDF pre-hash selector passed to DeriveSharedSecret
		int kdfPreHash = 
				encryptedSsKeyAlgId.equals("1.3.133.16.840.63.0.2") ? 0 :
				encryptedSsKeyAlgId.equals("1.3.133.16.840.63.0.3") ? 1 : -1
				;
		// The prefix checks run after the exact matches and override them; an OID that matches
		// nothing stays at -1 and is rejected below.
		if (encryptedSsKeyAlgId.startsWith("1.3.132.1.11."))
			kdfPreHash = 0;
		if (encryptedSsKeyAlgId.startsWith("1.3.132.1.14."))
			kdfPreHash = 1;
		
		if (kdfPreHash < 0) throw new DsAlgorithmException();
		byte[] secret = agreementCreateSecret(encodedPublicKey, kdfPreHash);
		// The derived secret, the wrapping parameters and ukm together configure the unwrapping
		// algorithm; an unsupported OID yields null and is reported with that OID.
		SymmetricWrappingAlg swAlg = algs.getSymmetricWrappingAlg(encryptedSsKeyAlgId, encryptedSsKeyAlgParams, secret, ukm, 0);
		if (swAlg == null) {
			throw new DsAlgorithmException(encryptedSsKeyAlgId); 
		}
		byte[] rawKey = swAlg.unwrap(encodedSessionKeyWrapped);
		if (rawKey == null) {
			throw new DsDataCorruptedException("unwrap");
		}
		return rawKey;
	}

	@Override
	public byte[] getPublicKeyInfo() {
		DerEncoder enc = new DerEncoder();
		enc.SeqBegin();
		enc.SeqBegin();
	    	enc.addOid(algOid);
    		enc.addObject(algParams);
    	enc.SeqEnd();
		
    	// Uses the public point stored in the encoding when it is present, and computes it from
    	// the scalar only when it is absent.
    	byte[] pubKey = Ddec.TryGetElementBuf(encodedKey, "SisQSiqE1G");
    	if (pubKey == null) {
    		EcPointX962 ep = ecc.CalcPublicKey(privKey);
    		pubKey = ecc.toByteArray(ep);
    	}
		enc.addBitstring(pubKey, pubKey.length, 0);
		
		enc.SeqEnd();
		return enc.getEncoded();
	}

	@Override
	public byte[] digestGet() {
		// Resetting the flag makes the next digestUpdate start a new digest, so each digestGet
		// closes one message.
		digestInitialized = false;
		return digestAlg.getDigest();
	}

	@Override
	public void digestUpdate(byte[] data) {
		if (!digestInitialized) {
			digestAlg = algs.getDigestAlg(this.getDigestOid(), this.getDigestParams(), null);
			if (digestAlg == null)
				throw new NullPointerException("No alg " + this.getDigestOid());
			digestInitialized = true;
		}
		digestAlg.update(data);
	}

	@Override
	public byte[] signatureGet() {
		// Returns null when no data has been fed since the last digestGet or signatureGet, because
		// no digest is open then.
		if (!digestInitialized) return null;
		byte[] digest = digestGet();
		return ecc.Sign(privKey, digest);
	}

	@Override
	public void signatureUpdate(byte[] data) {
		digestUpdate(data);
	}
}
