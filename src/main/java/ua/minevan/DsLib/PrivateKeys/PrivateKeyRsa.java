/*
 * Wraps an RSA private key that lives on a PKCS#11 token, referenced by an object handle within a
 * Pkcs11Session, and runs signing, digesting, decryption and deletion through that session. The
 * constructors take one of four routes: generate a new key pair on the token, find the key by the
 * modulus of a PKCS#8 encoding, resolve a given handle to its private key, or adopt a handle on a
 * fresh session. Digest and signature operations keep state on the session: the first update calls
 * the matching init, later updates continue it, and the Get call finishes it and clears the flag.
 * setDigestAlg chooses the mechanisms these inits use, and cleanup closes the session only when
 * this instance opened it.
 */
package ua.minevan.DsLib.PrivateKeys;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.UnsupportedEncodingException;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataNotFoundException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidParamException;
import ua.minevan.DsLib.KeyStores.KeyStore;
import ua.minevan.DsLib.PrivateKeys.PKCS11Utils.Pkcs11Session;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

public class PrivateKeyRsa extends PrivateKeyRsaAbstract {
	// PKCS#11 return values that the JDK's PKCS11Constants no longer names.
	private static final long CKR_OBJECT_HANDLE_INVALID = 0x82L;
	private static final long CKR_KEY_HANDLE_INVALID = 0x60L;

	protected Pkcs11Session session;
	/**
	 * Token object handle of the private key; 0 means there is no key, as after deleteContainer or
	 * after a clone that could not get its own session.
	 */
	protected long privKey;

	/**
	 * Both mechanisms stay SHA-1 based until setDigestAlg replaces them together.
	 */
	protected long ckmSignature = CKM_SHA1_RSA_PKCS;
	protected long ckmDigest    = CKM_SHA_1;
	/**
	 * True only when this instance opened its own session through newSession; cleanup closes the
	 * session only in that case.
	 */
	private boolean cloned = false;
	
	/**
	 * Each flag marks an open multi-part operation on the session; digest and sign are tracked
	 * separately.
	 */
	protected boolean digestInitialized = false;
	protected boolean signInitialized = false;

	/**
	 * Generates a fresh key pair on the given session; that session belongs to the caller, so
	 * cleanup leaves it open.
	 */
	public PrivateKeyRsa(Pkcs11Session session, boolean create_token, String label, int keySize, byte[] keyId) throws PKCS11Exception {
		this.session = session;
		generateKey(create_token, true, label, keySize, keyId);
		digestInitialized = false;
		signInitialized = false;
	}

	public PrivateKeyRsa(Pkcs11Session session, byte[] pkcs8) throws DsDataNotFoundException, PKCS11Exception {
		this.session = session;
		byte[] modulus;
		
		try {
		// The OID result is not kept; a DdecException from either lookup is what matters here, and
		// it is turned into DsDataNotFoundException.
		Ddec.DerGetElementOid(pkcs8, "SSD");
		modulus =  Ddec.DerGetElementBuf(pkcs8, "SsG=SI");
		} catch (DdecException e) {
			throw new DsDataNotFoundException();
		}

		// A DER integer carries a leading zero byte when its top bit is set; dropping it gives the
		// unsigned modulus, so 257 bytes starting with 0 become the 256-byte modulus of a 2048-bit
		// key.
		if (modulus.length > 1 && modulus[0] == 0) {
			byte m[] = new byte[modulus.length - 1];
			System.arraycopy(modulus, 1, m, 0, m.length);
			modulus = m;
		}
		//find private key
		try {
			privKey = session.getPrivateKeyHandle(null, CKA_MODULUS, modulus);			
		} catch (PKCS11Exception e) {
			// When the private-key search reports the invalid-object code, the public-key search
			// runs next. If that search also fails, its exception propagates; otherwise the caller
			// gets the key-handle-invalid code.
			if (e.getErrorCode() == CKR_OBJECT_HANDLE_INVALID) {
				session.getPublicKeyHandle(null, CKA_MODULUS, modulus);
				throw new PKCS11Exception(CKR_KEY_HANDLE_INVALID, null);
			} else {
				throw e;
			}
		}
		digestInitialized = false;
		signInitialized = false;
	}
	
	public PrivateKeyRsa(Pkcs11Session session, long hk) throws PKCS11Exception {
		this.session = session;
		CK_ATTRIBUTE attrs[]  = {
	    		new CK_ATTRIBUTE(CKA_CLASS)
			};
    	session.getAttributeValue(hk, attrs);
    	
    	// The handle may name any object; if it is not a private key, the private key bound to it
    	// is looked up instead.
    	if (attrs[0].getLong() == CKO_PRIVATE_KEY) {
    		privKey = hk;
    	} else {
    		privKey = session.getBindedObjectHandle(hk, CKO_PRIVATE_KEY);
    	}
		digestInitialized = false;
		signInitialized = false;
	}
	
	public PrivateKeyRsa(
			KeyStore parentKeyStore, 
			long appHandle, 
			Pkcs11Session session, 
			long keyHandle, 
			String keyName, 
			boolean exportable, String keyOid, int keySize,
			byte[] params,
			CryptoAlgorithmFactory algs
			) throws DsException, PKCS11Exception {
		// This constructor always opens and owns its own session, which is why a failed generation
		// closes it before rethrowing; a keyHandle of 0 requests a new token key.
		this.session = session.newSession();
		this.privKey = keyHandle;
		cloned = true;
		if (this.privKey == 0) {
				try {
					generateKey(true, exportable, keyName, keySize, params);
				} catch(PKCS11Exception ex) {
					cleanup();
					throw ex;
				}
		}
		digestInitialized = false;
		signInitialized = false;
	}

	protected PrivateKeyRsa() {
		digestInitialized = false;
		signInitialized = false;
	}
	
	public long getHandle() {
		return privKey;
	}
	
	@Override
	public void cleanup() {
		if (cloned) {
			session.closeSilent();
			session = null;
		}
	}

	@Override
	public PrivateKey clone() {
		// The copy shares the token key handle and the digest settings, but its flags start false,
		// so no operation in progress carries over.
		PrivateKeyRsa key = new PrivateKeyRsa();
		key.privKey = this.privKey;
		key.ckmSignature = this.ckmSignature;
		key.ckmDigest = this.ckmDigest;
		key.digestOid = this.digestOid;
		key.digestWithSignOid = this.digestWithSignOid;
	    key.digestWithSignParams = this.digestWithSignParams;

	    try {
			key.session = this.session.newSession();
			key.cloned = true;
		} catch (PKCS11Exception e) {
			// When no new session can be opened, the copy shares this session and leaves cloned
			// false so its cleanup cannot close it, and its handle is set to 0.
			key.session = this.session;
			key.privKey = 0;
		}
	    
	    return key;
	}

	@Override
	public byte[] decryptSessionKey(
		String encryptedSsKeyAlgOid,byte[] encryptedSsKeyAlgParams, byte[] encodedSessionKeyWrapped,
		String senderPublicKeyAlgId,byte[] encodedPublicKey,
		byte[] ukm) throws DsException {

		// Only the PKCS#1 RSA encryption OID is accepted and mapped to CKM_RSA_PKCS; any other OID
		// is rejected before the token is touched.
		long mech = encryptedSsKeyAlgOid.equals("1.2.840.113549.1.1.1") ? CKM_RSA_PKCS :
					0
					;
	    if (mech == 0) throw new DsAlgorithmException();
	    
		try {
		
			session.decryptInit(mech, privKey, null);
			return session.decrypt(encodedSessionKeyWrapped);
	
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
	}
	
	@Override
	public void deleteContainer() throws DsException {
		// delete public key
		long pubh = 0;
		// Bound objects are found through the private key handle, so both lookups must run before
		// that key is destroyed; a failed lookup leaves 0 and that object is skipped.
		try {
			pubh = session.getBindedObjectHandle(privKey, CKO_PUBLIC_KEY);
		} catch (PKCS11Exception e) {}

		// delete cert
		long certh = 0;
		try {
			certh = session.getBindedObjectHandle(privKey, CKO_CERTIFICATE);
		} catch (PKCS11Exception e) {}

		try {
			session.destroyObject(privKey);
			// privKey is cleared right after it is destroyed, so a later failure deleting the
			// public key or certificate still leaves this instance without a handle.
			privKey = 0;
			if (pubh != 0) session.destroyObject(pubh);
			if (certh != 0) session.destroyObject(certh);
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
		
		cleanup();
	}

	@Override
	public byte[] digestGet()  throws DsException {
		// The flag is cleared before digestFinal, so even a failed final lets the next
		// digestUpdate initialize again.
		digestInitialized = false;
		try {
			return session.digestFinal();
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
	}

	@Override
	public void digestUpdate(byte[] data)  throws DsException {
		try {
			if (!digestInitialized) {
				// ckmDigest is read only here, so a setDigestAlg call takes effect from the next
				// new digest.
				session.digestInit(ckmDigest, null);
				digestInitialized = true;
			}
			session.digestUpdate(data);
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (session != null) cleanup();
		super.finalize();
	}

	protected void generateKey(boolean create_token, boolean issuePk, String label, int keySize,byte[] keyID) throws PKCS11Exception {
		if (label == null) {
			// Example: if nanoTime >> 20 is 0x1a2b, s is "00000001a2b" and its last 8 characters
			// "00001a2b" become the label suffix; the padding keeps the suffix 8 characters long
			// when the hex value is short.
			String s = "0000000" + Long.toString(System.nanoTime() >> 20, 16);
			s = "cl3keyr" + s.substring(s.length() - 8);
			label = s;
		}
		CK_ATTRIBUTE publicKeyTemplate[];
		CK_ATTRIBUTE privateKeyTemplate[];
		try {
			// The public template fixes the exponent at 65537 and the modulus size at keySize
			// bits. The private template makes the key private, sensitive and non-extractable, and
			// allows it to sign, decrypt and unwrap.
			publicKeyTemplate = new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(CKA_TOKEN,  create_token), 
					new CK_ATTRIBUTE(CKA_LABEL,	label.getBytes("UTF8")),
					new CK_ATTRIBUTE(CKA_MODULUS_BITS, keySize),
					new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, new byte[]{1,0,1}), //65537
			};
			
			privateKeyTemplate = new CK_ATTRIBUTE[] { 
					new CK_ATTRIBUTE(CKA_TOKEN,        create_token), 
					new CK_ATTRIBUTE(CKA_LABEL,		   label.getBytes("UTF8")), 
					new CK_ATTRIBUTE(CKA_PRIVATE,       new byte[] {1}), 
					new CK_ATTRIBUTE(CKA_SENSITIVE,     new byte[] {1}), 
					new CK_ATTRIBUTE(CKA_EXTRACTABLE,   new byte[] {0}), 
					new CK_ATTRIBUTE(CKA_SIGN,       	new byte[] {1}), 
					new CK_ATTRIBUTE(CKA_DECRYPT,       new byte[] {1}), 
					new CK_ATTRIBUTE(CKA_UNWRAP,       	new byte[] {1}), 
			};
		} catch (UnsupportedEncodingException e) {
			// The JVM always supports UTF8, so this branch only satisfies the checked exception.
			throw new IllegalArgumentException(e);
		}

		long[] keySetHandles = session.generateKeyPair(CKM_RSA_PKCS_KEY_PAIR_GEN, publicKeyTemplate, privateKeyTemplate);
		long publicKeyHandle = keySetHandles[0];
		privKey = keySetHandles[1];
	    CK_ATTRIBUTE attrs[]  = {
	    		new CK_ATTRIBUTE(CKA_MODULUS)
			};
		session.getAttributeValue(publicKeyHandle, attrs);
		byte[] modulusBuf = attrs[0].getByteArray();
		// The last 8 bytes of the public modulus become CKA_ID on both halves of the pair, linking
		// them; a modulus shorter than 8 bytes would make arraycopy throw.
		byte[] keyIdB = new byte[8];
		System.arraycopy(modulusBuf, modulusBuf.length - 8, keyIdB, 0, 8);
		CK_ATTRIBUTE kidAttr = new CK_ATTRIBUTE(CKA_ID, keyIdB);
		session.setAttributeValue(privKey, new CK_ATTRIBUTE[] { kidAttr }); 
		session.setAttributeValue(publicKeyHandle, new CK_ATTRIBUTE[] { kidAttr }); 
	}

	@Override
	public byte[] getPublicKeyInfo() throws DsException {
	    CK_ATTRIBUTE attrs[]  = {
	    		new CK_ATTRIBUTE(CKA_MODULUS),
	    		new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT)
			};
		try {
			// Modulus and exponent are read from the private key object itself, so the token must
			// expose both attributes on it.
			session.getAttributeValue(privKey, attrs);
		} catch (PKCS11Exception e) {
			throw new DsException(DsException.ERR_INVALID_PARAM);
		}

		byte[] modulusBuf = attrs[0].getByteArray();
		byte[] exponentBuf = attrs[1].getByteArray();
		
		DerEncoder enc = new DerEncoder();

		enc.SeqBegin(); //[SIGNATURE_KEY]
		enc.SeqBegin(); //[ALG]
			enc.addOid(getSignatureOid()); //signature
			enc.addNull();                 //AlgParams
		enc.SeqEnd();   //[ALG]
		
		// The key is a BIT STRING that wraps a sequence of the modulus and then the exponent, each
		// added from the token's unsigned big-endian bytes.
		enc.BitstringBegin();
		enc.SeqBegin();
			enc.addBigintMSB(modulusBuf);
			enc.addBigintMSB(exponentBuf);
		enc.SeqEnd();
		enc.BitstringEnd();
		
		enc.SeqEnd();   //[SIGNATURE_KEY]
		return enc.getEncoded();
	}
	
	public Pkcs11Session getSession() {
		return session;
	}
	
	@Override
	public void setDigestAlg(String oid, byte[] params) throws DsException {
		// Both mechanisms are chosen from the same digest OID. An OID outside the nine listed
		// gives 0 and throws before either field changes, so the previous mechanisms stay in
		// effect.
		long signatureMech = 
			oid.equals("1.3.14.3.2.26") ? CKM_SHA1_RSA_PKCS : 
			oid.equals("2.16.840.1.101.3.4.2.1") ? CKM_SHA256_RSA_PKCS :
			oid.equals("2.16.840.1.101.3.4.2.2") ? CKM_SHA384_RSA_PKCS : 
			oid.equals("2.16.840.1.101.3.4.2.3") ? CKM_SHA512_RSA_PKCS :
			oid.equals("2.16.840.1.101.3.4.2.4") ? CKM_SHA224_RSA_PKCS :
			oid.equals("2.16.840.1.101.3.4.2.7") ? CKM_SHA3_224_RSA_PKCS :
			oid.equals("2.16.840.1.101.3.4.2.8") ? CKM_SHA3_256_RSA_PKCS :
			oid.equals("2.16.840.1.101.3.4.2.9") ? CKM_SHA3_384_RSA_PKCS :
			oid.equals("2.16.840.1.101.3.4.2.10") ? CKM_SHA3_512_RSA_PKCS :
			0
			;

		long digestMech = 
			oid.equals("1.3.14.3.2.26") ? CKM_SHA_1 : 
			oid.equals("2.16.840.1.101.3.4.2.1") ? CKM_SHA256 :
			oid.equals("2.16.840.1.101.3.4.2.2") ? CKM_SHA384 : 
			oid.equals("2.16.840.1.101.3.4.2.3") ? CKM_SHA512 :
			oid.equals("2.16.840.1.101.3.4.2.4") ? CKM_SHA224 :
			oid.equals("2.16.840.1.101.3.4.2.7") ? CKM_SHA3_224 :
			oid.equals("2.16.840.1.101.3.4.2.8") ? CKM_SHA3_256 :
			oid.equals("2.16.840.1.101.3.4.2.9") ? CKM_SHA3_384 :
			oid.equals("2.16.840.1.101.3.4.2.10") ? CKM_SHA3_512 :
			0
			;
		
		if ((signatureMech == 0) || (digestMech == 0)) throw new DsAlgorithmException();
		ckmSignature = signatureMech;
		ckmDigest = digestMech;
		super.setDigestAlg(oid, params);
	}
	
	@Override
	public byte[] signatureGet()  throws DsException {
		// The flag is cleared before signFinal, so even a failed final lets the next
		// signatureUpdate call signInit again.
		signInitialized = false;
		try {
			return session.signFinal();
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
	}

	@Override
	public void signatureUpdate(byte[] data)  throws DsException {
		try {
			if (!signInitialized) {
				// signInit binds ckmSignature and privKey at the first update; changing either one
				// later affects only the next signature.
				session.signInit(ckmSignature, privKey);
				signInitialized = true;
			}
			session.signUpdate(data);
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
	}

}
