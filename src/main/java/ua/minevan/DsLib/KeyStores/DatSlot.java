/*
 * Holds one password-protected key container. The constructor checks the framing and identifier of
 * the encrypted blob and can take two 32-byte key identifiers from an optional info record. login
 * derives a GOST 28147 key from the password by repeated GOST 34311 hashing, decrypts the blob,
 * verifies a 4-byte MAC and splits the plaintext into one or two PKCS#8-style key bags.
 * Certificates for each bag are attached afterwards from directories, CMP servers or
 * trySuitableCertificate, and bags are looked up by identifier, label or public key.
 * changePassword marks the slot modified, and getEncoded (also run by logout) re-encrypts under
 * the cached password, so it needs a logged-in slot.
 */
package ua.minevan.DsLib.KeyStores;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.Certificates.CertstoreDir;
import ua.minevan.DsLib.CmsSigned;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Transport.HttpTransport;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.PathUtil;
import ua.jalnedex.author.cryptolib.Gost28147;
import ua.jalnedex.author.cryptolib.Gost34311;

class DatSlot
{
	public boolean empty;
	public boolean modified;
	public String	description;
	public String	fileName;
	/**
	 * Number of usable bags, 1 or 2; every loop over the two-element arrays below is bounded by
	 * it, and parseContainer resets it from the decrypted content.
	 */
	public int		bagsLength = 2;
	
	private byte[] encryptedKey;
	private byte[] decryptedKey;
	private byte[] keyidInfo;
	private boolean loggedIn;
	private String cachedPsw;
	private CryptoAlgorithmFactory algs;
	private Certificate[] externalCerts = {null, null};
	private byte[][] pubkeys = {null, null};
	private byte[][] pkcs8keys = {null, null};
	private byte[][] kids = {null, null};
	
	/**
	 * A null key yields an empty slot that can only be given a password and logged into through
	 * the cached password.
	 */
	public DatSlot(byte[] key, byte[] keyidInfo, String description, CryptoAlgorithmFactory algs) throws DsDataCorruptedException
	{
		this.algs = algs;
		this.description = description;
		loggedIn = false;
		empty = key == null;
		bagsLength = 2;
		if (key != null) {
			// The blob must be at least 64 bytes and exactly one DER element; a 70-byte buffer
			// whose outer element totals 68 bytes is rejected.
			if (key.length < 64 || Ddec.DerGetTotalSize(key) != key.length) {
				throw new DsDataCorruptedException();
			}
			String oid = Ddec.TryGetElementOid(key, "SSD");
			if (oid == null || !oid.equals("1.3.6.1.4.1.19398.1.1.1.2")) {
				throw new DsDataCorruptedException();
			}
			encryptedKey = key;
			// The info record is used only when it has at least 80 bytes and starts with 1, since
			// the second identifier occupies bytes 48 to 79; a zero at byte 4 or byte 8 limits the
			// slot to one bag.
			if (keyidInfo != null && keyidInfo.length >= 80 && keyidInfo[0] == 1) {
				this.keyidInfo = keyidInfo;
				if (keyidInfo[4] == 0 || keyidInfo[8] == 0) {
					bagsLength = 1;
				}
				kids[0] = new byte[32];
				System.arraycopy(keyidInfo, 16, kids[0], 0, 32);
				kids[1] = new byte[32];
				System.arraycopy(this.keyidInfo, 48, kids[1], 0, 32);
			}
		}
	}
	
	private static byte[] DerGetBytes(byte[] buf, String path)
	{
		return Ddec.TryGetElementBuf(buf, path);
	}

	/**
	 * Rebuilds the second bag as version 0, an algorithm sequence holding the curve parameters and
	 * the optional dke, and the private key octets with their bit order reversed.
	 */
	static byte[] ParseEncryptionKey(byte[] key)
	{
		byte[] top = DerGetBytes(key, "Sisqj0:1.3.6.1.4.1.19398.1.1.2.2 Us");
		byte[] dke = DerGetBytes(top, "SxQ");
		DerEncoder e = new DerEncoder();
		String oid = Ddec.TryGetElementOid(top, "SD");
		// Named parameters are copied as an OID; otherwise explicit parameters are rebuilt, and a
		// zero q means the field is stored as a nested sequence holding q, x and y.
		if (oid != null) {
			e.addOid(oid);
		} else {
			e.SeqBegin();
			int ver = Ddec.TryGetElementInt(top, "SSoe0SI");
			int q = Ddec.TryGetElementInt(top, "SSoe0SiI");
			int x = 0, y = 0;
			if (q == 0) {
				q = Ddec.TryGetElementInt(top, "SSoe0SiSI");
				x = Ddec.TryGetElementInt(top, "SSoe0SiSiI");
				y = Ddec.TryGetElementInt(top, "SSoe0SiSiiI");
			}
			e.SeqBegin();
			e.addInteger(ver);
			if (q != 0) {
				// y equal to zero means a single integer; otherwise the integers are written in
				// the order y, x, q.
				if (y == 0) {
					e.addInteger(q);
				} else {
					e.SeqBegin();
					e.addInteger(y);
					e.addInteger(x);
					e.addInteger(q);
					e.SeqEnd();
				}
			}
			e.SeqEnd();
			e.addObject(Ddec.TryGetElementBuf(top, "SSoe0si"));
			e.addOctetsReverse(Ddec.TryGetElementBuf(top, "SSoe0siQ"));
			e.addObject(Ddec.TryGetElementBuf(top, "SSoe0siqi"));
			e.addOctetsReverse(Ddec.TryGetElementBuf(top, "SSoe0siqiQ"));
			e.SeqEnd();
		}
		byte[] curveParams = e.getEncoded();
		
		byte[] privateKey = DerGetBytes(key, "Sisqj0:1.3.6.1.4.1.19398.1.1.2.3 UG");

		// Reverses the bits of the extracted buffer in place before it is encoded.
		ArrayUtil.bitReverse(privateKey);
		e = new DerEncoder();
		e.SeqBegin();
		e.addInteger(0);
		e.SeqBegin();
		e.addOid("1.2.804.2.1.1.1.1.3.1.1");
		e.SeqBegin();
		e.addObject(curveParams);
		// dke is optional and added only when present.
		if (dke != null) {
			e.addOctets(dke);
		}
		e.SeqEnd();
		e.SeqEnd();
		e.addOctets(privateKey);
		e.SeqEnd();
		return e.getEncoded();
	}
	
	/**
	 * Rebuilds the first bag as version 0, the algorithm identifier exactly as stored, and the raw
	 * key octets.
	 */
	static byte[] ParseSignatureKey(byte[] key)
	{
		byte[] algId = DerGetBytes(key, "Sis");
		byte[] privateKey = DerGetBytes(key, "SisQ");
		DerEncoder e = new DerEncoder();
		e.SeqBegin();
		e.addInteger(0);
		e.addObject(algId);
		e.addOctets(privateKey);
		e.SeqEnd();
		return e.getEncoded();
	}
	
	
	public static CertstoreCms RequestCmpServer(UriTransport uriTransport, String uri, byte[] kid0, byte[] kid1, int applicationType) throws IOException
	{
		// Fixed 120-byte request: byte 0 is 13, byte 8 counts the identifiers (2 when kid1 is
		// given, else 1), kid0 starts at 12, kid1 at 44, and applicationType 1 sets the flag at
		// 108 while 2 or more also sets 112.
		byte[] cmprequest = new byte[120];

		cmprequest[0] = 13;
		cmprequest[8] = 1;
		if (kid1 != null) {
			cmprequest[8] = 2;
		}
		if (kid0 != null) {
			System.arraycopy(kid0, 0, cmprequest, 12, kid0.length);
		}
		if (kid1 != null) {
			System.arraycopy(kid1, 0, cmprequest, 44, kid1.length);
		}
		if (applicationType > 0) {
			cmprequest[108] = 1;
		}
		if (applicationType > 1) {
			cmprequest[112] = 1;
		}
		cmprequest[116] = 0;

		DerEncoder e = new DerEncoder();
		e.SeqBegin();
		e.addOid("1.2.840.113549.1.7.1");
		e.SpecificBegin(160);
		e.addOctets(cmprequest);
		e.SpecificEnd();
		e.SeqEnd();
		cmprequest = e.getEncoded();

		// Only the HTTP transport gets a scheme added, and only when the text does not already
		// start with "http".
		if ((uriTransport instanceof HttpTransport) && !uri.startsWith("http")) {
			uri = "http://" + uri;
		}

		uri = uri.endsWith("/") ? uri : uri + "/services/cmp/";

		byte[] cmpresp;
		cmpresp = uriTransport.post(uri, cmprequest, null, null);
		cmpresp = Ddec.TryGetElementBuf(cmpresp, "SdE0Q");
		// The first 8 bytes of the response octets are skipped and the rest is parsed as signed
		// CMS; a response of 8 bytes or fewer, or one that fails to parse, gives null.
		if (cmpresp != null && cmpresp.length > 8) {
			byte[] ci = new byte[cmpresp.length - 8];
			System.arraycopy(cmpresp, 8, ci, 0, cmpresp.length - 8);
			try {
				CmsSigned cms = new CmsSigned(ci);
				CertstoreCms store = new CertstoreCms(cms);
				return store;
			} catch (DsException ignored) {}
		}
		return null;
	}

	private Gost28147 getEncryptor(String psw)
	{
		// Password bytes use Windows-1251 and fall back to the default charset; the plaintext
		// bytes are cleared right after the first hash.
		byte[] pw;
		try {
			pw = psw.getBytes("Windows-1251");
		} catch (UnsupportedEncodingException e) {
			pw = psw.getBytes();
		}
		Gost34311 gost34311 = new Gost34311(null, null, true);
		gost34311.Hash(pw, pw.length);
		ArrayUtil.clear(pw);
		byte[] auth = gost34311.HashEnd();

		// One initial hash plus 9999 rehashes of the 32-byte result, 10000 hash operations in all.
		for (int r = 0; r < 9999; r++) {
			gost34311.Hash(auth, 32);
			auth = gost34311.HashEnd();
		}

		gost34311.Clear();
		
		// The cipher is built from the fixed vector and the derived 32-byte key.
		return new Gost28147(Gost28147.getVector("400D9FAA5D4C8B5C83E0DBEDCBA2ED36744E3EAC0F93E87FBA6EEFBC8E0E441C2D155720671B75166EBE391DA22079DD4530C0A4526FE1D48E761559461B519C"), auth, false);
	}
	
	private void parseContainer()
	{
		// The first bag is always taken; the second is added only when its identifier attribute
		// exists in the decrypted container.
		bagsLength = 1;
		byte[] kid = DerGetBytes(decryptedKey, "Sisqj0:1.3.6.1.4.1.19398.1.1.2.1 UQ");
		kids[0] = kid;
		pkcs8keys[0] = ParseSignatureKey(decryptedKey);
		kid = DerGetBytes(decryptedKey, "Sisqj0:1.3.6.1.4.1.19398.1.1.2.5 UQ");
		if (kid != null) {
			bagsLength = 2;
			kids[1] = kid;
			pkcs8keys[1] = ParseEncryptionKey(decryptedKey);
		}
	}

	public int certByPublic(byte[] spki)
	{
		if (spki == null) {
			return -1;
		}
		// Compares only the subject public key bits against each attached certificate;
		// certificates that fail to yield a key are skipped.
		byte[] spk = Ddec.TryGetElementBuf(spki, "SsG");
		for (int idx = 0; idx < bagsLength; idx ++) {
			if (externalCerts[idx] != null) {
				try {
					if (Arrays.equals(spk, externalCerts[idx].getPublicKey())) {
						return idx;
					}
				} catch (CertificateException ignored) {}
			}
		}
		return -1;
	}

	public boolean changePassword(String old, String newPsw) throws KeyStoreException
	{
		// When logged in, the old password must match the cached one; an empty slot only stores
		// the new password, and a filled one must first log in with the old password so getEncoded
		// can later re-encrypt.
		if (loggedIn) {
			if (!old.equals(cachedPsw)) {
				return false;
			}
			cachedPsw = newPsw;
			modified = !empty;
		} else {
			if (empty) {
				cachedPsw = newPsw;
			} else {
				if (login(old)) {
					cachedPsw = newPsw;
					modified = true;
					logout();
				} else {
					return false;
				}
			}
		}
		return true;
	}

	public int findExternalCertificates(String uri)
	{
		if (uri != null && uri.length() > 0) {
			String[] paths = uri.split(";");
			for (int i = 0; i < paths.length; ++i) {
				String certpath = paths[i];
				// A leading '*' makes the path relative to the container's directory; without a
				// fileName the entry is skipped.
				if (certpath.startsWith("*")) {
					if (fileName == null) {
						certpath = null;
					} else {
						certpath = PathUtil.getDirectoryName(fileName) + certpath.substring(1);
					}
				}
				if (certpath != null && certpath.length() > 0) {
					CertstoreDir cs = new CertstoreDir(certpath);
					for (int idx = 0; idx < bagsLength; idx ++) {
						byte[] der = cs.findCertificate(1, kids[idx]);
						if (der != null) {
							try {
								Certificate certificate = new Certificate(der);
								// An attached certificate is replaced only when it is missing or
								// self-signed.
								if (externalCerts[idx] == null || externalCerts[idx].isSelfSigned()) {
									externalCerts[idx] = certificate;
								}
							} catch (CertificateException ignored) {}
						}
					}
				}
			}
		}
		int cnt = 0;
		for (int i = 0; i < bagsLength; ++i) {
			if (externalCerts[i] != null) {
				cnt++;
			}
		}
		return cnt;
	}
	
	public int findExternalCertificatesCMP(UriTransport uriTransport, String uris)
	{
		// query each CMP server until certificates for all bags are found
		if (uris != null && uris.length() > 0) {
			String[] clist = uris.split(";");
			for (int i = 0; i < clist.length; ++i) {
				String certpath = clist[i];
				if (certpath != null && certpath.length() > 0) {
					boolean found = false;
					CertificateFinder cs = null;
					try {
						// Transport errors are treated as a server with no answer.
						cs = RequestCmpServer(uriTransport, certpath, kids[0], kids[1], 0);
					} catch (IOException e) {
					}
					if (cs != null) {
						for (int idx = 0; idx < bagsLength; idx ++) {
							try {
								byte[] der = cs.findCertificate(1, kids[idx]);
								if (der != null) {
									Certificate certificate = new Certificate(der);
									if (externalCerts[idx] == null || externalCerts[idx].isSelfSigned()) {
										externalCerts[idx] = certificate;
									}
									found = true;
								}
							} catch (CertificateException ignored) {}
						}
					}
					// Stops only once every bag has a certificate and this server contributed at
					// least one.
					if (externalCerts[0] != null && (externalCerts[1] != null || bagsLength < 2)) {
						if (found) {
							break;
						}
					}
				}
			}
		}
		int cnt = 0;
		for (int i = 0; i < bagsLength; ++i) {
			if (externalCerts[i] != null) {
				cnt++;
			}
		}
		return cnt;
	}
	
	public String getBagLabel(int bag)
	{
		// Labels are "##0" and "##1", matched by keyByLabel and keyIdByLabel.
		return "##" + Integer.toString(bag);
	}
	
	public Certificate getCert(int bag)
	{
		if (bag >= bagsLength) {
			return null;
		}
		return externalCerts[bag];
	}
	
	public byte[] getEncoded() throws KeyStoreException
	{
		if (modified) {
			if (!loggedIn) {
				throw new KeyStoreLoginRequiredException();
			}
			byte[] key = decryptedKey;
			// The plaintext must be a multiple of the 8-byte block; its DER part is keyLen bytes
			// and the tail is reserved, so a 100-byte element in a 104-byte buffer leaves 4
			// reserved bytes.
			if (key.length % 8 != 0) {
				throw new IllegalArgumentException("assert mod8");
			}
			int keyLen = Ddec.DerGetTotalSize(key);
			int reserved = key.length - keyLen;
			encryptedKey = key.clone();
			
			Gost28147 g = getEncryptor(cachedPsw);
			byte[] mac4 = new byte[4];
			byte[] reservedBytes = new byte[reserved];
			
			g.ClearSync();
			// The MAC covers only the DER part, while the whole buffer is encrypted; the encrypted
			// tail is stored in the header and the first keyLen encrypted bytes in the [4]
			// element, which login joins back together.
			g.MAC(encryptedKey, 0, keyLen);
			g.GetMAC4(mac4, 0);
			g.M1Enc(encryptedKey, 0, encryptedKey.length);
			System.arraycopy(encryptedKey, keyLen, reservedBytes, 0, reserved);
			
			DerEncoder e = new DerEncoder();
			e.SeqBegin();
			e.SeqBegin();
			e.addOid("1.3.6.1.4.1.19398.1.1.1.2");
			e.SeqBegin();
			e.addOctets(mac4);
			e.addOctets(reservedBytes);
			e.SeqEnd();
			e.SeqEnd();
			e.addSpecific(4, encryptedKey, keyLen);
			e.SeqEnd();
			encryptedKey = e.getEncoded();
			
			modified = false;
		}
		// An empty slot that was never modified has nothing to encode.
		if (encryptedKey == null) {
			throw new KeyStoreInvalidOperationException("empty slot", null);
		}
		return encryptedKey;
	}

	public boolean isLoggedIn()
	{
		return loggedIn;
	}
	
	// return index of key for select bag
	public int keyByCertId(byte[] certId)
	{
		if (certId == null || certId.length < 3) {
			return -1;
		}
		// A leading SEQUENCE tag is matched by the certificates themselves; a leading OCTET STRING
		// tag has its two header bytes dropped, so 04 20 plus 32 bytes gives a 32-byte identifier.
		if (certId[0] == 0x30) {
			for (int idx = 0; idx < bagsLength; idx ++) {
				if (externalCerts[idx] != null) {
					if (externalCerts[idx].isMyIdentifier(certId)) {
						return idx;
					}
				}
			}
		} else if (certId[0] == 0x04) {
			byte[] kid = new byte[certId.length - 2];
			System.arraycopy(certId, 2, kid, 0, kid.length);
			return keyByKeyIdentifier(kid);
		}
		return -1;
	}
	
	public int keyByKeyIdentifier(byte[] asn1id)
	{
		if (Arrays.equals(kids[0], asn1id)) {
			return 0;
		}
		if (Arrays.equals(kids[1], asn1id)) {
			return 1;
		}
		return -1;
	}

	public int keyByLabel(String label)
	{
		for (int idx = 0; idx < bagsLength; idx ++) {
			if (label.equals(getBagLabel(idx))) {
				return idx;
			}
		}
		return -1;
	}
	
	public int keyByPublic(byte[] spki)
	{
		byte[] spk = Ddec.TryGetElementBuf(spki, "SsG");
		for (int idx = 0; idx < bagsLength; idx ++) {
			// Public keys are derived lazily from the private keys only while logged in and cached
			// in pubkeys, so a logged-out slot matches only keys derived earlier.
			if (pubkeys[idx] == null && loggedIn) {
				PrivateKey key = algs.getSignerAlg(pkcs8data(idx), null, 0, null);
				if (key != null) {
					try {
						byte[] spki2 = key.getPublicKeyInfo();
						pubkeys[idx] = Ddec.TryGetElementBuf(spki2, "SsG");
					} catch (DsException ignored) {}
					key.cleanup();
				}
			}
			if (Arrays.equals(spk, pubkeys[idx])) {
				return idx;
			}
		}
		return -1;
	}
	
	public byte[] keyIdByLabel(String label)
	{
		for (int idx = 0; idx < bagsLength; idx ++) {
			if (label.equals(getBagLabel(idx))) {
				return kids[idx];
			}
		}
		return null;
	}

	public boolean login(String psw) throws KeyStoreException
	{
		if (loggedIn) {
			throw new KeyStoreException("already loggedIn", null);
		}
		// An empty slot compares against the password cached by changePassword.
		if (empty) {
			if (cachedPsw != null && cachedPsw.equals(psw)) {
				loggedIn = true;
				return true;
			}
			return false;
		}
		// The stored blob yields the ciphertext, the 4-byte MAC and the encrypted tail that
		// getEncoded split off.
		byte[] encrypted = DerGetBytes(encryptedKey, "SsQ");
		byte[] mac4 = DerGetBytes(encryptedKey, "SSdSQ");
		byte[] reservedBytes = DerGetBytes(encryptedKey, "SSdSqQ");
		int reserved = reservedBytes != null ? reservedBytes.length : 0;

		decryptedKey = new byte[encrypted.length + reserved];
		System.arraycopy(encrypted, 0, decryptedKey, 0, encrypted.length);
		if (reserved > 0) {
			System.arraycopy(reservedBytes, 0, decryptedKey, encrypted.length, reserved);
		}

		Gost28147 g = getEncryptor(psw);

		// The whole buffer is decrypted, but the MAC is recomputed over only the ciphertext's
		// length, matching how getEncoded produced it.
		g.M1Dec(decryptedKey, 0, decryptedKey.length);

		g.ClearSync();
		g.MAC(decryptedKey, 0, encrypted.length);

		// Success needs a valid MAC, a leading SEQUENCE tag and a DER length equal to the
		// ciphertext length; otherwise the slot stays logged out.
		if (g.CheckMAC4(mac4, 0) && decryptedKey[0] == 0x30 && Ddec.DerGetTotalSize(decryptedKey) == encrypted.length) {
			parseContainer();
			cachedPsw = psw;
			loggedIn = true;
			return true;
		}
		return false;
	}

	public void logout() throws KeyStoreException
	{
		// Pending changes are written first, because getEncoded needs the password and plaintext
		// that are wiped below.
		if (modified) {
			getEncoded();
		}
		if (decryptedKey != null) {
			ArrayUtil.clear(decryptedKey);
		}
		if (pkcs8keys[0] != null) {
			ArrayUtil.clear(pkcs8keys[0]);
		}
		if (pkcs8keys[1] != null) {
			ArrayUtil.clear(pkcs8keys[1]);
		}
		cachedPsw = null;
		loggedIn = false;
	}
	
	public byte[] pkcs8data(int idx)
	{
		// Gives null for a bag beyond bagsLength or when logged out.
		if (idx >= bagsLength) {
			return null;
		}
		if (!loggedIn) {
			return null;
		}
		return pkcs8keys[idx];
	}
	
	public boolean trySuitableCertificate(int idx, Certificate certificate)
	{
		if (idx >= bagsLength) {
			return false;
		}
		// Refuses to replace an attached certificate that is not self-signed, the same rule the
		// lookup methods use.
		if (externalCerts[idx] != null && !externalCerts[idx].isSelfSigned()) {
			return false;
		}
		externalCerts[idx] = certificate;
		return true;
	}
	
}
