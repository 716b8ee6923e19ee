/*
 * Operates an elliptic-curve private key held by handle in a PKCS#11 session. It generates key
 * pairs, hashes and signs data on the token, derives ECDH shared secrets and unwraps session keys
 * with them, builds the public key's DER description, and deletes the key's objects. Signing is a
 * stream: signatureUpdate feeds digestUpdate, which starts the token digest on first use, and
 * signatureGet finishes the hash, signs it raw with CKM_ECDSA and DER-encodes r and s. Each
 * instance built by the constructor or by a successful clone owns its own session, which cleanup
 * closes, and setDigestAlg keeps the token mechanism in step with the inherited OIDs.
 */
package ua.minevan.DsLib.PrivateKeys;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.UnsupportedEncodingException;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_ECDH1_DERIVE_PARAMS;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.SymmetricWrappingAlg;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidOperationException;
import ua.minevan.DsLib.DsInvalidParamException;
import ua.minevan.DsLib.KeyStores.KeyStore;
import ua.minevan.DsLib.PrivateKeys.PKCS11Utils.Pkcs11Session;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DerEncoder;

public class PrivateKeyEcdsa extends PrivateKeyEcdsaAbstract{
	/**
	 * Token handle of the private key; 0 means no key, as after deleteContainer or a failed clone.
	 */
	protected long privKey = 0;
	protected Pkcs11Session session;
	protected long ckmDigest = CKM_SHA256;
	/**
	 * True when session belongs to this object, so cleanup may close it; false for a failed clone
	 * that shares the parent's session.
	 */
	private boolean cloned = false;
	/**
	 * Set by the first digestUpdate after digestInit and cleared by digestGet; signatureGet
	 * refuses to run while it is false.
	 */
	protected boolean digestInitialized;
	private CryptoAlgorithmFactory algs;

	protected PrivateKeyEcdsa() {
		this.digestInitialized = false;
	}

	/**
	 * Turns a big-endian unsigned integer slice into a DER INTEGER. Leading zero bytes are
	 * dropped, though at least one byte is kept, and a zero pad byte is added when the top bit is
	 * set; the pad is zero because a new array starts zeroed. Example: 00 9F AB with len 3 becomes
	 * 9F AB, the high bit gives preLen 1, and the result is 02 03 00 9F AB.
	 */
	private byte[] encodeDerInt(byte[] b, int off, int len) {
		while (len > 1 && b[off] == 0) {
			--len;
			++off;
		}

		int preLen = (b[off] >> 7) & 1;

		byte[] result = new byte[2 + preLen + len];
		System.arraycopy(b, off, result, 2 + preLen, len);
		result[0] = 2;
		result[1] = (byte) (preLen + len);
		return result;
	}

	@Override
	public byte[] agreementCreateSecret(byte[] remotePubKey, int mode) throws DsException {
		// Public points longer than 145 bytes are rejected before they reach the token.
		if (remotePubKey == null || remotePubKey.length > 145)
			throw new DsAlgorithmException();

		if (mode > 1)
			throw new DsAlgorithmException();

		// Mode 0 selects plain ECDH and mode 1 the cofactor variant; only the low bit is tested.
		long alg = (mode & 1) == 0 ? CKM_ECDH1_DERIVE : CKM_ECDH1_COFACTOR_DERIVE;

		// With CKD_NULL no KDF runs on the token, so the raw shared value comes back, and
		// decryptSessionKey passes it with ukm to the wrapping algorithm.
		CK_ECDH1_DERIVE_PARAMS params = new CK_ECDH1_DERIVE_PARAMS(CKD_NULL, null, remotePubKey);
		CK_MECHANISM mech = new CK_MECHANISM(alg, params);
		return deriveSecret(session, mech, privKey);
	}

	/**
	 * Derives a generic secret with mech from privKey and returns its value. PrivateKeyDstu derives
	 * its agreements here too.
	 */
	static byte[] deriveSecret(Pkcs11Session session, CK_MECHANISM mech, long privKey) throws DsException {
		CK_ATTRIBUTE[] attrs = { new CK_ATTRIBUTE(CKA_VALUE) };
		try {
			// The secret is created as a temporary generic-secret object, and its value is read
			// before the object is destroyed in finally, even when the read fails.
			long handle = session.deriveKey(mech, privKey, CKK_GENERIC_SECRET);
			try {
				session.getAttributeValue(handle, attrs);
			} finally {
				session.destroyObject(handle);
			}
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
		// getAttributeValue filled attrs before the object was destroyed, so the bytes are still
		// readable here.
		return attrs[0].getByteArray();
	}

	public void cleanup() {
		// Only an owned session is closed; a shared one is left to its owner.
		if (cloned) {
			session.closeSilent();
			session = null;
		}
	}

	public PrivateKey clone() {
		PrivateKeyEcdsa clone = new PrivateKeyEcdsa();
		clone.privKey = this.privKey;
		clone.algs = this.algs;

		/*
		 * if clone initialization fails, share this session and drop the key handle
		 */
		try {
			// Copying the digest choice inside the try means an unmappable digest also takes the
			// fallback path.
			clone.setDigestAlg(getDigestOid(), getDigestParams());
			clone.session = session.newSession();
			clone.cloned = true;
		} catch (Exception e) {
			clone.session = this.session;
			clone.privKey = 0;
		}
		return clone;
	}

	public byte[] decryptSessionKey(String alg, byte[] derEncrypted, byte[] derWrapped, String digest, byte[] senderPubKey, byte[] ukm) throws DsException {
		// The algorithm OID chooses the agreement mode: two exact OIDs and two OID prefixes map to
		// 0 or 1, and anything else is rejected.
		int mode = (alg.equals("1.3.133.16.840.63.0.2") ? 0 : -1);
		mode = (alg.equals("1.3.133.16.840.63.0.3") ? 1 : mode);
		mode = (alg.startsWith("1.3.132.1.11.") ? 0 : mode);
		mode = (alg.startsWith("1.3.132.1.14.") ? 1 : mode);
		if(mode < 0) throw new DsAlgorithmException();
		byte agreement[] = agreementCreateSecret(senderPubKey, mode);
		SymmetricWrappingAlg wrappAlg = algs.getSymmetricWrappingAlg(alg, derEncrypted, agreement, ukm, 0);
		// A null wrapping algorithm is reported as an algorithm error naming alg.
		if(wrappAlg == null) throw new DsAlgorithmException(alg);
		byte[] res = wrappAlg.unwrap(derWrapped);
		if(res == null) throw new DsDataCorruptedException("unwrap");
		return res;
	}

	public void deleteContainer() throws DsException {
		long pubKeyHandle = 0, certHandle = 0;
		// The linked public key and certificate are looked up while privKey still exists; a failed
		// lookup just means there is no such object to delete.
		try {
			pubKeyHandle = session.getBindedObjectHandle(privKey, CKO_PUBLIC_KEY);
		} catch (PKCS11Exception e) {
		}
		try {
			certHandle = session.getBindedObjectHandle(privKey, CKO_CERTIFICATE);
		} catch (PKCS11Exception e) {
		}
		try {
			// privKey is cleared right after it is destroyed, and cleanup then releases an owned
			// session.
			session.destroyObject(privKey);
			privKey = 0;
			if (pubKeyHandle != 0)
				session.destroyObject(pubKeyHandle);
			if (certHandle != 0)
				session.destroyObject(certHandle);
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
		cleanup();
	}

	public byte[] digestGet() throws DsException {
		// The flag is cleared first, so the next digestUpdate starts a fresh digestInit even if
		// digestFinal fails.
		this.digestInitialized = false;
		try {
			return session.digestFinal();
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
	}

	public void digestUpdate(byte[] data) throws DsException {
		try {
			if (!this.digestInitialized) {
				session.digestInit(ckmDigest, null);
				this.digestInitialized = true;
			}
			session.digestUpdate(data);
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// A finalized instance closes its owned session if cleanup has not already done so.
		if (session != null)
			cleanup();
		super.finalize();
	}

	protected void generateKey(boolean onToken, boolean exportable, String label, int len, byte[] params)
			throws DsException, PKCS11Exception {
		// Without a label, one is made from the clock: the mixed nanoTime is written in hex,
		// padded, and cut to its last 8 digits. Example: a value of 0x1a2b gives cl3keye00001A2B.
		if (label == null) {
			long now = System.nanoTime();
			String hexLabel = "0000000" + Long.toString(now ^ (now >> 20), 16);
			hexLabel = hexLabel.substring(hexLabel.length() - 8);
			hexLabel = "cl3keye" + hexLabel.toUpperCase();
			label = hexLabel;
		}
		if (params == null)
			params = getParamsByKeylen(len);
		privKey = generateKeyPair(session, CKM_EC_KEY_PAIR_GEN, onToken, label, params);
	}

	/**
	 * Makes a key pair of an EC-style mechanism on the token and gives both halves the same CKA_ID;
	 * returns the private key's handle. PrivateKeyDstu makes its pairs here too.
	 */
	static long generateKeyPair(Pkcs11Session session, long mech, boolean onToken, String label, byte[] params)
			throws PKCS11Exception {
		long[] handles;
		CK_ATTRIBUTE[] attrPub, attrPriv;
		try {
			attrPub = new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(CKA_TOKEN, onToken),
					new CK_ATTRIBUTE(CKA_LABEL, label.getBytes("UTF8")),
					new CK_ATTRIBUTE(CKA_EC_PARAMS, params),};
			// The private half is sensitive, not extractable, and allowed to sign and derive,
			// which signatureGet and agreementCreateSecret rely on.
			attrPriv = new CK_ATTRIBUTE[] {
					new CK_ATTRIBUTE(CKA_TOKEN, onToken),
					new CK_ATTRIBUTE(CKA_LABEL, label.getBytes("UTF8")),
					new CK_ATTRIBUTE(CKA_PRIVATE, true),
					new CK_ATTRIBUTE(CKA_SENSITIVE, true),
					new CK_ATTRIBUTE(CKA_EXTRACTABLE, false),
					new CK_ATTRIBUTE(CKA_SIGN, true),
					new CK_ATTRIBUTE(CKA_DERIVE, true), };
		} catch (UnsupportedEncodingException cause) {
			throw new IllegalArgumentException(cause);
		}
		// handles[0] is the public key and handles[1] is the private key, as the reads and the
		// return below use them.
		handles = session.generateKeyPair(mech, attrPub, attrPriv);
		CK_ATTRIBUTE[] attrs = { new CK_ATTRIBUTE(CKA_EC_POINT) };
		session.getAttributeValue(handles[0], attrs);

		/* key id is taken from 8 bytes of the public point */
		byte[] idVal = new byte[8];
		// Bytes 4 to 11 of the CKA_EC_POINT value become the CKA_ID set on both halves.
		System.arraycopy(attrs[0].getByteArray(), 4, idVal, 0, 8);
		CK_ATTRIBUTE id = new CK_ATTRIBUTE(CKA_ID, idVal);
		session.setAttributeValue(handles[1], new CK_ATTRIBUTE[] { id });
		session.setAttributeValue(handles[0], new CK_ATTRIBUTE[] { id });
		return handles[1];
	}

	public long getHandle() {
		return privKey;
	}

	public byte[] getPublicKeyInfo() throws DsException {
		long pubKeyHandle;
		try {
			pubKeyHandle = session.getBindedObjectHandle(privKey, CKO_PUBLIC_KEY);
		} catch (PKCS11Exception e) {
			throw new DsException(DsException.ERR_INVALID_PARAM, e);
		}
		CK_ATTRIBUTE[] attrs = { new CK_ATTRIBUTE(CKA_EC_POINT), new CK_ATTRIBUTE(CKA_EC_PARAMS) };
		try {
			session.getAttributeValue(pubKeyHandle, attrs);
		} catch (PKCS11Exception e) {
			throw new DsException(DsException.ERR_INVALID_PARAM, e);
		}
		byte[] ecPoint = attrs[0].getByteArray();
		byte[] ecParams = attrs[1].getByteArray();
		// Builds SEQUENCE { SEQUENCE { id-ecPublicKey, curve params }, BIT STRING point }. The
		// point is taken out of its attribute encoding through Ddec, and the bit string has zero
		// unused bits.
		DerEncoder enc = new DerEncoder();
		enc.SeqBegin();
		{
			enc.SeqBegin();
			{
				enc.addOid("1.2.840.10045.2.1");
				enc.addObject(ecParams);
			}
			enc.SeqEnd();
			byte[] q = Ddec.TryGetElementBuf(ecPoint, "Q");
			enc.addBitstring(q, q.length, 0);
		}
		enc.SeqEnd();
		return enc.getEncoded();
	}

	public Pkcs11Session getSession() {
		return session;
	}

	protected void refreshParams() throws DsException {
	}

	public PrivateKeyEcdsa(KeyStore store, int token, Pkcs11Session session, long priv, String name,
			boolean exportable, String keyOid, int keyLen, byte[] params, CryptoAlgorithmFactory algs) throws DsException, PKCS11Exception {
		this.algs = algs;
		// This object gets its own session, and cloned is set so cleanup closes it. It is also
		// closed if generation or refreshParams throws.
		this.session = session.newSession();
		this.privKey = priv;
		this.cloned = true;
		try {
			// A zero handle means no key was given, so a new pair is generated on the token.
			if (priv == 0) {
				generateKey(true, exportable, name, keyLen, params);
			}
			refreshParams();
		} catch (DsException | PKCS11Exception e) {
			cleanup();
			throw e;
		}
		this.digestInitialized = false;
	}

	public void setDigestAlg(String digAlg, byte[] digParams)
			throws DsException {
		long ckm;
		// Each accepted OID maps to the matching PKCS#11 digest mechanism; super accepts the same
		// list and records the paired signature OID.
		if(digAlg.equals("1.3.14.3.2.26")) {
			ckm = CKM_SHA_1;
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.1")) {
			ckm = CKM_SHA256;
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.2")) {
			ckm = CKM_SHA384;
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.3")) {
			ckm = CKM_SHA512;
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.4")) {
			ckm = CKM_SHA224;
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.7")) {
			ckm = CKM_SHA3_224;
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.8")) {
			ckm = CKM_SHA3_256;
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.9")) {
			ckm = CKM_SHA3_384;
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.10")) {
			ckm = CKM_SHA3_512;
		} else {
			throw new DsAlgorithmException();
		}
		// ckmDigest changes only once the OID is recognised, so an unsupported OID leaves the
		// previous choice intact.
		ckmDigest = ckm;
		super.setDigestAlg(digAlg, digParams);
	}

	public byte[] signatureGet() throws DsException {
		// At least one signatureUpdate must have run since the last digestGet.
		if (!digestInitialized)
			throw new DsInvalidOperationException();
		byte[] hash = digestGet();
		byte[] res;
		try {
			session.signInit(CKM_ECDSA, privKey);
			// CKM_ECDSA returns r and s concatenated as two equal halves.
			res = session.sign(hash);
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
		int len = res.length / 2;
		byte[] r = encodeDerInt(res, 0, len);
		byte[] s = encodeDerInt(res, len, len);
		int total = r.length + s.length;
		// A single length byte is used when total is below 128; otherwise 0x81 is followed by one
		// length byte. Example: total 70 gives preLen 0 and rOff 2, and sig[1] is then overwritten
		// with 70; total 140 gives 30 81 8C.
		int preLen = (total >> 7) & 1;
		int rOff = 1 + 1 + preLen;
		int sOff = rOff + r.length;
		byte[] sig = new byte[rOff + total];
		System.arraycopy(r, 0, sig, rOff, r.length);
		System.arraycopy(s, 0, sig, sOff, s.length);
		sig[0] = 0x30;
		sig[1] = (byte) (0x80 | preLen);
		sig[rOff - 1] = (byte) total;
		return sig;
	}

	public void signatureUpdate(byte[] data) throws DsException {
		digestUpdate(data);
	}
}
