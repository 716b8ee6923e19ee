/*
 * Holds a token key handle and a session of its own; signing, agreement and key decryption all go
 * through that session. digestUpdate gathers the data into a factory digest, then signatureGet
 * hands the finished hash to the token's sign mechanism. decryptSessionKey runs an agreement on
 * the token and unwraps with the factory. The session is opened per object and closed by cleanup,
 * deleteContainer or finalize; clone gives the copy its own session, so the two share no sign or
 * digest state.
 */
package ua.minevan.DsLib.PrivateKeys;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import sun.security.pkcs11.wrapper.CK_ECDH1_DERIVE_PARAMS;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.SymmetricWrappingAlg;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidOperationException;
import ua.minevan.DsLib.DsInvalidParamException;
import ua.minevan.DsLib.KeyStores.KeyStore;
import ua.minevan.DsLib.PrivateKeys.PKCS11Utils.Pkcs11Session;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * DSTU 4145 private key on a PKCS#11 token (vendor key type 0x80420131), held as an object handle.
 * The token keeps points and parameters little-endian in CKA_EC_POINT and CKA_EC_PARAMS; the
 * big-endian key OID 1.2.804.2.1.1.1.1.3.1.1.1.1 has its points reversed on the way in and out.
 * The hash is made here with the factory, since the token's mechanisms cover only GOST 34.311;
 * the token signs it and derives the agreement secrets.
 */
public class PrivateKeyDstu extends PrivateKeyDstuAbstract {
	/* vendor mechanisms: CKM_DSTU4145, CKM_DSTU4145_KEY_PAIR_GEN, CKM_DSTUDH_DERIVE, CKM_DSTUDH_COFACTOR_DERIVE */
	static final long CKM_DSTU4145 = 0x80420031L, CKM_DSTU4145_KEY_PAIR_GEN = 0x80420042L, CKM_DSTUDH_DERIVE = 0x80420043L;

	/**
	 * Token handle of the private key; 0 before generation and after deleteContainer.
	 */
	protected long privKey = 0;
	protected Pkcs11Session session;
	/**
	 * True when this object owns its session and must close it in cleanup.
	 */
	private boolean cloned = false;
	private String keyOid;
	/**
	 * Running hash of the data to sign; null between signatures and created by the first
	 * digestUpdate.
	 */
	private MessageDigestAlg digestAlg;
	private CryptoAlgorithmFactory algs;

	protected PrivateKeyDstu() {
	}

	public PrivateKeyDstu(KeyStore store, int token, Pkcs11Session session, long priv, String name,
			boolean exportable, String keyOid, int keyLen, byte[] params, CryptoAlgorithmFactory algs) throws DsException, PKCS11Exception {
		this.algs = algs;
		this.keyOid = keyOid;
		// This object gets its own session, closed by cleanup, and also when generation fails.
		this.session = session.newSession();
		this.privKey = priv;
		// Set before generation, so the cleanup in the catch closes the session opened above.
		this.cloned = true;
		try {
			// A zero handle means a new token key pair is generated, with name as its label.
			if (priv == 0)
				generateKey(true, exportable, name, keyLen, params);
		} catch (DsException | PKCS11Exception e) {
			cleanup();
			throw e;
		}
	}

	private boolean isMsb(String oid) {
		// Compared exactly; any other OID is treated as little-endian.
		return "1.2.804.2.1.1.1.1.3.1.1.1.1".equals(oid);
	}

	/**
	 * A copy of an encoded point (tag, length, bytes) with its bytes reversed when msb is set.
	 */
	private static byte[] pointOrder(byte[] point, boolean msb) {
		point = point.clone();
		if (msb) {
			// The octets after the tag and length are reversed and copied back over the tail, so
			// 04 03 0A 0B 0C becomes 04 03 0C 0B 0A.
			byte[] q = Ddec.TryGetElementBuf(point, "Q");
			ArrayUtil.reverse(q);
			System.arraycopy(q, 0, point, point.length - q.length, q.length);
		}
		return point;
	}

	@Override
	public byte[] agreementCreateSecret(byte[] remotePubKey, int mode) throws DsException {
		// The remote key is an encoded point in this key's byte order; mode bit 0 selects the
		// cofactor derivation.
		if (remotePubKey == null || remotePubKey.length < 3 || remotePubKey.length > 68 || remotePubKey[1] > 64 || mode > 1)
			throw new DsAlgorithmException();

		// No KDF is applied; the point is put into the token's little-endian form when the key
		// uses the big-endian OID.
		CK_ECDH1_DERIVE_PARAMS params = new CK_ECDH1_DERIVE_PARAMS(CKD_NULL, null, pointOrder(remotePubKey, isMsb(keyOid)));
		// Mode 1 adds one to the mechanism code, selecting the mechanism right after
		// CKM_DSTUDH_DERIVE.
		CK_MECHANISM mech = new CK_MECHANISM(CKM_DSTUDH_DERIVE + (mode & 1), params);
		return PrivateKeyEcdsa.deriveSecret(session, mech, privKey);
	}

	@Override
	public void cleanup() {
		// A clone that shares its original's session has cloned false and leaves that session open
		// here.
		if (cloned) {
			session.closeSilent();
			session = null;
		}
	}

	@Override
	public PrivateKey clone() {
		// digestAlg is not copied, so a hash in progress stays with this object and the clone
		// starts empty.
		PrivateKeyDstu clone = new PrivateKeyDstu();
		clone.privKey = this.privKey;
		clone.keyOid = this.keyOid;
		clone.algs = this.algs;
		clone.internationalMode = this.internationalMode;
		// if clone initialization fails, share this session and drop the key handle
		try {
			clone.setDigestAlg(getDigestOid(), getDigestParams());
			clone.session = session.newSession();
			clone.cloned = true;
		} catch (Exception e) {
			clone.session = this.session;
			clone.privKey = 0;
		}
		return clone;
	}

	@Override
	public byte[] decryptSessionKey(String alg, byte[] algParams, byte[] wrapped, String senderKeyOid, byte[] senderPubKey, byte[] ukm) throws DsException {
		// cofactor (1) or plain (0) agreement; the factory's wrapping derives the key from it
		int mode = alg.equals("1.2.804.2.1.1.1.1.3.4") || alg.equals("1.2.804.2.1.1.1.1.3.7") || alg.equals("1.2.804.2.1.1.1.1.3.4.0") ? 1
				: alg.equals("1.2.804.2.1.1.1.1.3.5") || alg.equals("1.2.804.2.1.1.1.1.3.8") || alg.equals("1.2.804.2.1.1.1.1.3.5.0") ? 0 : -1;
		// Unknown wrapping algorithms and missing or too short sender keys are rejected before the
		// token is used.
		if (mode < 0 || senderPubKey == null || senderPubKey.length < 3)
			throw new DsAlgorithmException();
		// the sender's point is put into this key's byte order
		byte[] agreement = agreementCreateSecret(pointOrder(senderPubKey, isMsb(senderKeyOid) != isMsb(keyOid)), mode);
		// The agreement secret and ukm go to the factory, which builds the unwrapping algorithm
		// for alg.
		SymmetricWrappingAlg wrappAlg = algs.getSymmetricWrappingAlg(alg, algParams, agreement, ukm, 0);
		if (wrappAlg == null) throw new DsAlgorithmException(alg);
		byte[] res = wrappAlg.unwrap(wrapped);
		if (res == null) throw new DsDataCorruptedException("unwrap");
		return res;
	}

	@Override
	public void deleteContainer() throws DsException {
		// The public key and certificate are found through privKey, so they are looked up before
		// it is destroyed. A failed lookup leaves 0, which means there is nothing to delete.
		long pubKeyHandle = 0, certHandle = 0;
		try {
			pubKeyHandle = session.getBindedObjectHandle(privKey, CKO_PUBLIC_KEY);
		} catch (PKCS11Exception e) {
		}
		try {
			certHandle = session.getBindedObjectHandle(privKey, CKO_CERTIFICATE);
		} catch (PKCS11Exception e) {
		}
		try {
			session.destroyObject(privKey);
			// Zeroed right away, so a later failure leaves no handle to the destroyed object.
			privKey = 0;
			if (pubKeyHandle != 0)
				session.destroyObject(pubKeyHandle);
			if (certHandle != 0)
				session.destroyObject(certHandle);
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
		// The session is closed only after every object is gone; a failure above leaves it open.
		cleanup();
	}

	@Override
	public byte[] digestGet() throws DsException {
		if (digestAlg == null)
			throw new DsInvalidOperationException();
		byte[] hash = digestAlg.getDigest();
		// Cleared so the next digestUpdate starts a fresh hash; a second digestGet without new
		// data throws.
		digestAlg = null;
		return hash;
	}

	@Override
	public void digestUpdate(byte[] data) throws DsException {
		if (digestAlg == null) {
			// GOST 34.311 takes its S-box from the key parameters, as PrivateKeyDstuPkcs8 does.
			byte[] dp = getDigestParams();
			if (digestOid.equals("1.2.804.2.1.1.1.1.2.1"))
				dp = Ddec.TryGetElementBuf(getKeyParams(), "Sxq");
			digestAlg = algs.getDigestAlg(digestOid, dp, null);
			if (digestAlg == null)
				throw new DsAlgorithmException(digestOid);
		}
		digestAlg.update(data);
	}

	@Override
	protected void finalize() throws Throwable {
		if (session != null)
			cleanup();
		super.finalize();
	}

	protected void generateKey(boolean onToken, boolean exportable, String label, int len, byte[] params)
			throws DsException, PKCS11Exception {
		if (label == null) {
			long now = System.nanoTime();
			// Example: a mixed value with hex digits 1a2b3 is padded to 00000001a2b3, cut to its
			// last 8 digits, and gives the label cl3keyd0001A2B3.
			String hexLabel = "0000000" + Long.toString(now ^ (now >> 20), 16);
			label = "cl3keyd" + hexLabel.substring(hexLabel.length() - 8).toUpperCase();
		}
		if (params == null)
			params = getParamsByKeylen(len);
		// The pair is generated in this object's own session, and the returned private handle
		// replaces the zero.
		privKey = PrivateKeyEcdsa.generateKeyPair(session, CKM_DSTU4145_KEY_PAIR_GEN, onToken, label, params);
	}

	public long getHandle() {
		return privKey;
	}

	private byte[] getKeyParams() throws DsException {
		try {
			// The parameters are read from the public key with the same CKA_ID, so a key without
			// its public half cannot report them.
			return session.getAttributeValue(session.getBindedObjectHandle(privKey, CKO_PUBLIC_KEY), CKA_EC_PARAMS);
		} catch (PKCS11Exception e) {
			throw new DsException(DsException.ERR_INVALID_PARAM, e);
		}
	}

	@Override
	public byte[] getPublicKeyInfo() throws DsException {
		byte[] point;
		try {
			point = session.getAttributeValue(session.getBindedObjectHandle(privKey, CKO_PUBLIC_KEY), CKA_EC_POINT);
		} catch (PKCS11Exception e) {
			throw new DsException(DsException.ERR_INVALID_PARAM, e);
		}
		// SEQUENCE { SEQUENCE { key OID, parameters }, BIT STRING { OCTET STRING point } }
		DerEncoder enc = new DerEncoder();
		enc.SeqBegin();
		enc.SeqBegin();
		enc.addOid(keyOid);
		enc.addObject(getKeyParams());
		enc.SeqEnd();
		// The token stores the point little-endian; it is reversed only for the big-endian OID.
		byte[] p = pointOrder(point, isMsb(keyOid));
		enc.addBitstring(p, p.length, 0);
		enc.SeqEnd();
		return enc.getEncoded();
	}

	public Pkcs11Session getSession() {
		return session;
	}

	@Override
	public byte[] signatureGet() throws DsException {
		// Signing ends the current hash, so each signature needs new signatureUpdate calls.
		byte[] hash = digestGet();
		byte[] signature;
		try {
			// The token signs only the finished hash, since hashing already happened in the
			// factory digest.
			session.signInit(CKM_DSTU4145, privKey);
			signature = session.sign(hash);
		} catch (PKCS11Exception e) {
			throw new DsInvalidParamException("", e);
		}
		// Without international mode the token's bytes are returned unchanged.
		if (!internationalMode)
			return signature;
		// wrap the signature in an <octet-string>
		DerEncoder e = new DerEncoder();
		e.addOctets(signature);
		return e.getEncoded();
	}

	@Override
	public void signatureUpdate(byte[] data) throws DsException {
		// Data to sign is only hashed here; the token sees nothing until signatureGet.
		digestUpdate(data);
	}
}
