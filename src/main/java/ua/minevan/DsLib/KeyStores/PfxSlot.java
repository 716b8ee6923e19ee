/*
 * Keeps one PKCS#12 container in memory as a list of PfxBag entries and converts it to and from
 * DER. The constructor splits the outer structure into the authenticated safe and the MAC data,
 * and parses only unencrypted content. login checks the password against the stored MAC digest,
 * then reparses so that encrypted content and shrouded keys are decrypted with the cached
 * password. Mutators set modified, and getEncoded (also run by logout) then rebuilds the safe and
 * a fresh MAC with the cached password, so re-encoding needs a logged-in slot. Lookup methods
 * return bag indexes and link keys to certificates by local key id, public key or label.
 */
package ua.minevan.DsLib.KeyStores;

import java.io.IOException;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.ContentEncryptionAlg;
import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.PasswordBasedAlg;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.Certificates.CertstoreDir;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidOperationException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.PathUtil;
import ua.minevan.DsLib.Utils.Pointer;

class PfxSlot {

	public String fileName;
	public String description;

	/**
	 * Supplies the password-based algorithms, random salts and signer algorithms used for parsing,
	 * encoding and public-key lookups.
	 */
	private CryptoAlgorithmFactory algs;
	/**
	 * True when constructed without data; insertBag or a successful login clears it, and while it
	 * stays true login only compares against the password given through changePassword.
	 */
	public boolean empty;
	private boolean loggedIn;
	/**
	 * Set by a successful login or by changePassword, then used both to decrypt while parsing and
	 * to encrypt and MAC while encoding; logout clears it.
	 */
	private String cachedPsw;

	/**
	 * The MAC covers these exact bytes, so getEncoded always replaces authSafe and macData
	 * together.
	 */
	private byte[] authSafe;
	private byte[] macData;
	/**
	 * Order follows parse order and then insertion; every index returned by the lookup methods
	 * points into this array and shifts after removeBag.
	 */
	public PfxBag[] bags = new PfxBag[0];
	/**
	 * Null until taken from the file (MAC OID in the constructor, PBE OIDs from the first
	 * decrypted shrouded key), chosen by selectAlgsSet, or set through setSlotProperty.
	 */
	private String defAuthOid = null;
	private String defPbeOid = null;
	private String defPrfOid = null;
	private String defEncOid = null;
	/**
	 * Used only for newly written content: each pbeEncrypt call and each new MAC gets a fresh salt
	 * of this length and this iteration count.
	 */
	private int defaultIterations = 10000;
	private int defaultSaltLength = 16;
	/**
	 * When true, certificate and CRL bags added by insertBag go into the encrypted content on the
	 * next encode.
	 */
	public boolean defaultEncryptCert = false;
	public boolean modified;

	public PfxSlot(byte[] authData, String description, CryptoAlgorithmFactory algs) throws DsDataCorruptedException {
		this.algs = algs;
		this.description = description;
		loggedIn = false;
		empty = authData == null;
		
		if (authData != null) {
			// A missing MAC path leaves macData null; a missing authSafe is the only case rejected
			// as corrupted.
			authSafe = DerGetBytes(authData, "SiSdE0Q");
			macData = DerGetBytes(authData, "Siss");
			
			if (authSafe == null) throw new DsDataCorruptedException();
			// DerGetOid yields an empty string rather than null when the path is absent.
			defAuthOid = DerGetOid(macData, "SSSD");
			try {
				// loggedIn is still false here, so encrypted content is skipped and shrouded keys
				// are added with null data; algorithm errors are reported as corrupted data.
				parseAuthSafe();
			}
			catch (DsAlgorithmException e) {
				throw new DsDataCorruptedException();
			}
		}
	}

	/**
	 * These helpers turn DdecException into null (bytes) or an empty string (OID), so callers test
	 * for absence instead of catching.
	 */
	private byte[] DerGetBytes(Pointer data, String path) {
		try {
			return Ddec.DerGetElementBuf(data, path);
		}
		catch (DdecException e) {
			return null;
		}
	}
	
	private byte[] DerGetBytes(byte[] data, String path) {
		return DerGetBytes(new Pointer(data), path);
	}

	private String DerGetOid(Pointer data, String path) {
		try {
			return Ddec.DerGetElementOid(data, path);
		}
		catch (DdecException e) {
			return "";
		}
	}
	
	private String DerGetOid(byte[] data, String path) {
		return DerGetOid(new Pointer(data), path);
	}

	/**
	 * Grows the array by one on every call, so the new bag is always last; insertBag relies on
	 * this to return bags.length-1.
	 */
	private void addBag(byte[] data, int type, byte[] attribs, boolean encrypted) {
		PfxBag newBag = new PfxBag();
		newBag.data = data;
		newBag.type = type;
		newBag.attribs = attribs;
		newBag.encrypted = encrypted;
		PfxBag[] newBags = new PfxBag[bags.length + 1];
		System.arraycopy(bags, 0, newBags, 0, bags.length);
		bags = newBags;
		bags[bags.length-1] = newBag;
	}

	/**
	 * A certificate bag matches when its subject key identifier equals keyIdentifier. If several
	 * self-signed ones match, lastSelfSigned ends at the last of them, and only that one gets
	 * certData. noneMatched stays true only when nothing matched. In that case a new certificate
	 * bag is added with a local key id attribute of tag 4.
	 */
	private void changeSuitableCertificate(int keyIdx, byte[] keyIdentifier, byte[] certData) {
		boolean noneMatched = true;
		int lastSelfSigned = -1;
		for (int j=0; j<bags.length; j++) {
			if (bags[j].type == 3) {
				Certificate pfxCert;
				try {
					pfxCert = new Certificate(bags[j].data);
				}
				catch (DsException e) {continue;}
				if (Arrays.equals(keyIdentifier, pfxCert.getSubjectKeyIdentifier())) {
					if (pfxCert.isSelfSigned()) lastSelfSigned = j;
					noneMatched = false;
				}
			}
		}
		// A match that is not self-signed keeps its data but still stops a new bag from being
		// added.
		if (lastSelfSigned >= 0) bags[lastSelfSigned].data = certData;
		if (noneMatched) {
			int newBagIdx = insertBag(certData, 3, null);
			// The local key id attribute is what keyByKeyIdentifier and the external certificate
			// searches use to link this certificate back to its key.
			setBagAttribute(newBagIdx, "1.2.840.113549.1.9.21", 4, keyIdentifier);
		}
	}

	/**
	 * Bags are split by their encrypted flag. Plain ones go into a data ContentInfo holding the
	 * SafeContents as an octet string, and encrypted ones go into an EncryptedData ContentInfo
	 * with version 0. A group with no bags is left out, so a slot without bags encodes an empty
	 * sequence.
	 */
	private void encodeAuthSafe() throws DsAlgorithmException {
		
		DerEncoder writer = new DerEncoder();
		writer.SeqBegin();
		DerEncoder decrypted = new DerEncoder();
		decrypted.SeqBegin();
		boolean havePlain = false;
		boolean haveEncrypted = false;
		for (int i=0; i<bags.length; i++) {
			if (bags[i].encrypted) {
				decrypted.addObject(encodeBag(bags[i]));
				haveEncrypted = true;
			}
			else {
				writer.addObject(encodeBag(bags[i]));
				havePlain = true;
			}
		}
		writer.SeqEnd();
		decrypted.SeqEnd();
		DerEncoder safeWriter = new DerEncoder();
		safeWriter.SeqBegin();
		if (havePlain) {
			safeWriter.SeqBegin();
			safeWriter.addOid("1.2.840.113549.1.7.1");
			safeWriter.SpecificBegin((byte)0xA0);
			safeWriter.addOctets(writer.getEncoded());
			safeWriter.SpecificEnd();
			safeWriter.SeqEnd();
		}
		if (haveEncrypted) {
			safeWriter.SeqBegin();
			safeWriter.addOid("1.2.840.113549.1.7.6");
			safeWriter.SpecificBegin((byte)0xA0);
			safeWriter.SeqBegin();
			safeWriter.addInteger(0);
			safeWriter.SeqBegin();
			safeWriter.addOid("1.2.840.113549.1.7.1");
			// Java evaluates the arguments before addSpecific runs, so pbeEncrypt writes the
			// AlgorithmIdentifier into safeWriter after the content-type OID and before the [0]
			// ciphertext.
			safeWriter.addSpecific((byte)0x80, pbeEncrypt(false, decrypted.getEncoded(), safeWriter));
			safeWriter.SeqEnd();
			safeWriter.SeqEnd();
			safeWriter.SpecificEnd();
			safeWriter.SeqEnd();
		}
		safeWriter.SeqEnd();
		authSafe = safeWriter.getEncoded();
	}

	private byte[] encodeBag(PfxBag bag) throws DsAlgorithmException {
		DerEncoder writer = new DerEncoder();
		writer.SeqBegin();
		// The bag type number is appended to the OID, for example type 3 gives
		// "1.2.840.113549.1.12.10.1.3"; parseBags maps it back the same way.
		writer.addOid("1.2.840.113549.1.12.10.1."+bag.type);
		writer.SpecificBegin((byte)0xA0);
		switch (bag.type) {
		case 1:
			writer.addObject(bag.data);
			break;
		case 2:
			writer.SeqBegin();
			// Within the sequence, pbeEncrypt first writes the algorithm identifier and then the
			// octets hold the ciphertext, forming EncryptedPrivateKeyInfo with a fresh salt on
			// every encode.
			writer.addOctets(pbeEncrypt(true, bag.data, writer));
			writer.SeqEnd();
			break;
		case 3:
		case 4:
			writer.SeqBegin();
			// 19+type gives 22 for a certificate bag and 23 for a CRL bag, for example
			// "1.2.840.113549.1.9.22.1".
			writer.addOid("1.2.840.113549.1.9."+Integer.toString(19+bag.type)+".1");
			writer.SpecificBegin((byte)0xA0);
			writer.addOctets(bag.data);
			writer.SpecificEnd();
			writer.SeqEnd();
			break;
		case 5:
			writer.addObject(bag.data);
			break;
		}
		writer.SpecificEnd();
		// Attributes follow the [0] value; a type outside 1 to 5 gets an empty [0].
		writer.addDerParams(bag.attribs);
		writer.SeqEnd();
		return writer.getEncoded();
	}

	/**
	 * Must run after encodeAuthSafe, because it digests the current authSafe. The key comes from
	 * cachedPsw and a new random salt, and the result is MacData {DigestInfo {AlgorithmIdentifier
	 * {oid, NULL}, digest}, salt, iterations}, which login reads back by the same paths.
	 */
	private void encodeMacData() throws DsAlgorithmException {
		if (defAuthOid == null) selectAlgsSet();
		byte[] salt = new byte[defaultSaltLength];
		algs.generateRandom(salt);
		
		PasswordBasedAlg alg = algs.getPasswordBasedAlg(cachedPsw, defAuthOid, salt, defaultIterations, null, null);
		MessageDigestAlg digester = alg.getDigester();
		if (digester == null) throw new DsAlgorithmException();
		
		digester.update(authSafe);
		byte[] digest = digester.getDigest();
	
		DerEncoder pfxw = new DerEncoder();
		pfxw.SeqBegin();
		pfxw.SeqBegin();
		pfxw.SeqBegin();
		pfxw.addOid(alg.getOid());
		pfxw.addNull();
		pfxw.SeqEnd();
		pfxw.addOctets(digest);
		pfxw.SeqEnd();
		pfxw.addOctets(salt);
		pfxw.addInteger(defaultIterations);
		pfxw.SeqEnd();
		macData = pfxw.getEncoded();
	}

	private void parseAuthSafe() throws DsAlgorithmException {
		// Walks each ContentInfo of the authenticated safe and dispatches on its content type.
		Ddec.DerSearchRec isj = Ddec.DerFindElementInit(authSafe, "S");
		while (Ddec.DerFindNextElement(isj) != null) {
			String oid = DerGetOid(isj.der, "SD");
			if (oid.equals("1.2.840.113549.1.7.1")) {
				byte[] bagsData = DerGetBytes(isj.der, "SdE0Q");
				parseBags(bagsData, false);
			}
			// Encrypted content is read only after login; its bags are marked encrypted so that
			// encodeAuthSafe writes them back into encrypted content.
			if (oid.equals("1.2.840.113549.1.7.6") && loggedIn) {
				String algOid = DerGetOid(isj.der, "SdE0SiSdSD");
				byte[] salt = DerGetBytes(isj.der, "SdE0SiSdSds");
				byte[] data = DerGetBytes(isj.der, "SdE0SiSdsY0");
				// Decryption uses the algorithm OID and salt stored in the file, not the slot
				// defaults.
				PasswordBasedAlg alg = algs.getPasswordBasedAlg(cachedPsw, algOid, salt);
				ContentEncryptionAlg enc = alg.getEncryptor();
				if (enc == null) throw new DsAlgorithmException();
				// decrypted in place, l is the plaintext length
				int l = enc.decryptFinal(data, 0, data.length);
				parseBags(ArrayUtil.resizeOf(data, l), true);
			}
		}
	}

	private void parseBags(byte[] safe, boolean encr) throws DsAlgorithmException {
		Ddec.DerSearchRec isj = Ddec.DerFindElementInit(safe, "S");
		while (Ddec.DerFindNextElement(isj) != null) {
			String oid = DerGetOid(isj.der, "SD");
			// Null when the bag has no attributes; it is stored as-is and later written back by
			// encodeBag.
			byte[] attribs = DerGetBytes(isj.der, "Sde0u");
			if (oid.equals("1.2.840.113549.1.12.10.1.1"))
				addBag(DerGetBytes(isj.der, "SdE0s"), 1, attribs, encr);
			if (oid.equals("1.2.840.113549.1.12.10.1.2")) {
				String algOid = DerGetOid(isj.der, "SdE0SSD");
				byte[] salt = DerGetBytes(isj.der, "SdE0SSds");
				if (loggedIn) {
					PasswordBasedAlg alg = algs.getPasswordBasedAlg(cachedPsw, algOid, salt);
					ContentEncryptionAlg enc = alg.getEncryptor();
					if (enc == null) throw new DsAlgorithmException();
					// The first shrouded key decrypted fixes the default PBE, PRF and cipher OIDs,
					// so re-encoding reuses the scheme found in the file.
					if (defPbeOid == null) {
						defPbeOid = alg.getOid();
						defPrfOid = alg.getKdf2PrfOid();
						defEncOid = alg.getPbe2EncOid();
					}
					byte[] data = DerGetBytes(isj.der, "SdE0SsQ");
					int l = enc.decryptFinal(data, 0, data.length);
					addBag(ArrayUtil.resizeOf(data, l), 2, attribs, encr);
				}
				else {
					// Before login the key stays encrypted and gets null data, which keyByLabel,
					// keyByPkcs8, keyByPublic and selectAlgsSet skip.
					addBag(null, 2, attribs, encr);
				}
			}
			if (oid.equals("1.2.840.113549.1.12.10.1.3"))
				addBag(DerGetBytes(isj.der, "SdE0SdE0Q"), 3, attribs, encr);
			if (oid.equals("1.2.840.113549.1.12.10.1.4"))
				addBag(DerGetBytes(isj.der, "SdE0SdE0Q"), 4, attribs, encr);
			if (oid.equals("1.2.840.113549.1.12.10.1.5"))
				addBag(DerGetBytes(isj.der, "SdE0x"), 5, attribs, encr);
		}
	}

	private byte[] pbeEncrypt(boolean keyBag, byte[] data, DerEncoder writer) throws DsAlgorithmException {
		// Fills in missing defaults from the key bags; a new random salt is drawn on every call.
		if (defAuthOid == null || defPbeOid == null) selectAlgsSet();
		byte[] salt = new byte[defaultSaltLength];
		algs.generateRandom(salt);
		PasswordBasedAlg alg = algs.getPasswordBasedAlg(cachedPsw, defPbeOid, salt, defaultIterations, defPrfOid, defEncOid);
		// When a writer is given, the AlgorithmIdentifier is emitted into it before the caller
		// adds the ciphertext.
		if (writer != null) {
			writer.SeqBegin();
			writer.addOid(alg.getOid());
			writer.addDerParams(alg.getParams());
			writer.SeqEnd();
		}
		// 32 spare bytes leave room for padding, for example 100 plaintext bytes get a 132-byte
		// buffer, and the result is trimmed to the length encryptFinal reports.
		byte[] result = new byte[data.length+32];
		ContentEncryptionAlg enc = alg.getEncryptor();
		if (enc == null) throw new DsAlgorithmException();
		int l = enc.encryptFinal(data, 0, data.length, result, 0);
		return ArrayUtil.resizeOf(result, l);
	}

	private void selectAlgsSet() {
		// keep the 1.2.804 algorithm set unless some key uses an algorithm outside that arc
		int authOid = 804;
		// Only decrypted key bags are checked; with no such keys the 1.2.804 set is kept.
		for (int i=0; i<bags.length; i++) {
			if (bags[i].type == 1 || bags[i].type == 2) {
				if (bags[i].data != null) {
					String oid = Ddec.TryGetElementOid(bags[i].data, "SiSD");
					if (!oid.startsWith("1.2.804.")) authOid = 840;
				}
			}
		}
		if (authOid == 804) {
			defAuthOid = "1.2.804.2.1.1.1.1.2.1";
			defPbeOid = "1.2.840.113549.1.5.13";
			defPrfOid = "1.2.804.2.1.1.1.1.1.2";
			defEncOid = "1.2.804.2.1.1.1.1.1.1.3";
		}
		// SHA-1 MAC and pbeWithSHAAnd3-KeyTripleDES-CBC, which take no separate PRF or cipher OID.
		// Both branches overwrite all four defaults, including any read from the file.
		if (authOid == 840) {
			defAuthOid = "1.3.14.3.2.26";
			defPbeOid = "1.2.840.113549.1.12.1.3";
			defPrfOid = null;
			defEncOid = null;
		}
	}

	public int certByPublic(byte[] publicKeyInfo) {
		if (publicKeyInfo == null) return -1;
		// Only the public key element is compared, so certificates with the same key match even
		// when the algorithm parameters are encoded differently.
		byte[] publicKey = Ddec.TryGetElementBuf(publicKeyInfo, "SsG");
		for (int i=0; i<bags.length; i++) {
			// The first certificate bag with an equal key wins; bags that fail to parse are
			// skipped, and a null argument gives -1.
			if (bags[i].type == 3) try { 
				Certificate cert = new Certificate(bags[i].data);
				if (Arrays.equals(publicKey, cert.getPublicKey())) return i;
			}
			catch (DsException e) {}
		}
		return -1;
	}

	public boolean changePassword(String oldPsw, String newPsw) throws DsAlgorithmException, KeyStoreException {
		// A logged-in slot only checks the old password against the cached one; the new one is
		// applied at the next getEncoded.
		if (loggedIn) {
			if (!oldPsw.equals(cachedPsw)) return false;
			cachedPsw = newPsw;
			modified = true;
		} else if (empty) {
			// An empty slot has nothing to re-encrypt, so the password is only remembered for a
			// later login.
			cachedPsw = newPsw;
		} else {
			try {
				// Otherwise the old password is checked through login, and logout then runs
				// getEncoded because modified is set, re-encrypting the bags and re-MACing with
				// the new password.
				if (!login(oldPsw)) return false;
			}
			catch (KeyStoreException e) {
				return false;
			}
			cachedPsw = newPsw;
			modified = true;
			logout();
		}
		return true;
    }
    
    public int findExternalCertificates(String list) {
		if (list != null && list.length() > 0) {
			String[] dirs = list.split(";");
			for (String dir : dirs) {
				// A leading "*" means relative to the directory of this slot's file, and the entry
				// is skipped when fileName is null.
				if (dir.startsWith("*")) {
					if (fileName == null)
						dir = null;
					else
						dir = PathUtil.getDirectoryName(fileName)+dir.substring(1);
				}
				if (dir != null && dir.length() > 0) {
					CertstoreDir cstore = new CertstoreDir(dir);
					// Bags inserted by changeSuitableCertificate extend bags.length during the
					// loop, but their type is 3, so they are passed over.
					for (int i=0; i<bags.length; i++) {
						if (bags[i].type == 1 || bags[i].type == 2) {
							byte[] keyIdentifier = Ddec.TryGetElementBuf(bags[i].attribs, "a1.2.840.113549.1.9.21UQ");
							byte[] certData = cstore.findCertificate(1, keyIdentifier);
							if (certData != null)
								changeSuitableCertificate(i, keyIdentifier, certData);
						}
					}
				}
			}
		}
		// Counts all certificate bags, including those present before the search.
		int result = 0;
		for (int i=0; i<bags.length; i++)
			if (bags[i].type == 3) result++;
		return result;
	}

	public int findExternalCertificatesCMP(UriTransport transport, String list) {
		// The local key ids of the first two key bags go into the CMP request; missing ones stay
		// null.
		byte[] keyIdentifiers[] = new byte[2][];
		int xki = 0;
		for (int i=0; i<bags.length && xki<2; i++) {
			if (bags[i].type == 1 || bags[i].type == 2) {
				keyIdentifiers[xki++] = DerGetBytes(bags[i].attribs, "a1.2.840.113549.1.9.21UQ");
			}
		}
		if (list != null && list.length() > 0) {
			String[] urls = list.split(";");
			for (String url : urls) {
				if (url == null || url.length() == 0) continue;
				boolean found = false;
				CertificateFinder finder = null;
				try {
					finder = DatSlot.RequestCmpServer(transport, url, keyIdentifiers[0], keyIdentifiers[1], 0);
				}
				catch (IOException e) {}
				if (finder == null) continue;
				for (int i=0; i<bags.length; i++) {
					if (bags[i].type == 1 || bags[i].type == 2) {
						byte[] keyIdentifier = DerGetBytes(bags[i].attribs, "a1.2.840.113549.1.9.21UQ");
						if (keyIdentifier == null) continue;
						byte[] certData = null;
						try {
							certData = finder.findCertificate(1, keyIdentifier);
						}
						catch (CertificateException e) {}
						if (certData != null) {
							changeSuitableCertificate(i, keyIdentifier, certData);
							found = true;
						}
					}
				}
				// Servers are tried in list order, and the search stops at the first server that
				// supplied a certificate for any key; a failed request moves on to the next URL.
				if (found) break;
			}
		}
		int result = 0;
		for (int i=0; i<bags.length; i++) 
			if (bags[i].type == 3) result++;
		return result;
	}

	public String getBagLabel(int idx) {
		String label = null;
		if (bags[idx].attribs != null) {
			try {
				// Reads the friendlyName attribute.
				label = Ddec.DerGetElementStr(bags[idx].attribs, "a1.2.840.113549.1.9.20UC");
			}
			catch (DdecException e) {}
		}
		// Unlabeled bags get "##" plus their index, for example "##3"; such labels change after
		// removeBag.
		if (label == null) label = "##"+Integer.toString(idx);
		return label;
	}

	public byte[] getEncoded() throws DsAlgorithmException, KeyStoreException {
		if (modified) {
			// Re-encoding needs the cached password, and modified is cleared only after both the
			// safe and the MAC were rebuilt.
			if (!loggedIn) throw new RuntimeException("not logged in");
			encodeAuthSafe();
			encodeMacData();
			modified = false;
		}
		if (authSafe == null) throw new KeyStoreInvalidOperationException("empty slot", new DsInvalidOperationException("empty slot"));
		
		DerEncoder writer = new DerEncoder();
		writer.SeqBegin();
		// Writes version 3, the authSafe wrapped as a data ContentInfo, then the MAC data.
		writer.addInteger(3);
		writer.SeqBegin();
		writer.addOid("1.2.840.113549.1.7.1");
		writer.SpecificBegin((byte)0xA0);
		writer.addOctets(authSafe);
		writer.SpecificEnd();
		writer.SeqEnd();
		writer.addObject(macData);
		writer.SeqEnd();
		return writer.getEncoded();
	}

	public int insertBag(byte[] bagValue, int type, byte[] certAttribs) {
		// Key bags always go to the plain content; shrouded keys are still encrypted one by one in
		// encodeBag.
		boolean encr = type == 3 || type == 4 ? defaultEncryptCert : false;
		addBag(bagValue, type, certAttribs, encr);
		modified = true;
		empty = false;
		return bags.length-1;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public int keyByCertId(byte[] certIdentifier) {
		for (int i=0; i<bags.length; i++) {
			if (bags[i].type != 3) continue;
			Certificate cert;
			try {
				cert = new Certificate(bags[i].data);
				// Only certificates matching certIdentifier are considered. Their key is looked up
				// first through the subject key identifier compared with local key ids, then
				// through the public key.
				if (!cert.isMyIdentifier(certIdentifier)) continue;
			}
			catch (CertificateException e) {continue;}
			byte[] subjectKeyIdentifier = cert.getSubjectKeyIdentifier();
			if (subjectKeyIdentifier != null) {
				int xr = keyByKeyIdentifier(subjectKeyIdentifier);
				if (xr >= 0) return xr;
			}
			int xp = keyByPublic(cert.getPublicKeyInfo());
			if (xp >= 0) return xp;
		}
		return -1;
	}

	public int keyByKeyIdentifier(byte[] keyIdentifier) {
		for (int i=0; i<bags.length; i++) {
			if ((bags[i].type == 1 || bags[i].type == 2) && bags[i].attribs != null) {
				// Compares the localKeyId attribute and returns the first equal one; bags whose
				// data was not decrypted can still match.
				byte[] bagKeyIdentifier = Ddec.TryGetElementBuf(bags[i].attribs, "a1.2.840.113549.1.9.21UQ");
				if (Arrays.equals(bagKeyIdentifier, keyIdentifier)) return i;
			}
		}
		return -1;
	}

	public int keyByLabel(String label) {
		for (int i=0; i<bags.length; i++) {
			if ((bags[i].type == 1 || bags[i].type == 2) && bags[i].data != null) {
				// Goes through getBagLabel, so "##2" finds an unlabeled bag 2; keys not yet
				// decrypted are skipped.
				if (label.equals(getBagLabel(i))) return i;
			}
		}
		return -1;
	}

	public int keyByPkcs8(byte[] keyInfo) {
		// The same element is extracted from the argument and from each key's PKCS#8 data, and
		// bags match when those elements are byte-equal.
		byte[] keyData = Ddec.TryGetElementBuf(keyInfo, "SisQ");
		for (int idx=0; idx<bags.length; idx++) {
			if ((bags[idx].type == 1 || bags[idx].type == 2) && bags[idx].data != null) {
				byte[] bagKey = Ddec.TryGetElementBuf(bags[idx].data, "SisQ");
				if (Arrays.equals(keyData, bagKey)) return idx;
			}
		}
		return -1;
	}

	public int keyByPublic(byte[] publicKeyInfo) {
		byte[] publicKey = Ddec.TryGetElementBuf(publicKeyInfo, "SsG");
		for (int i=0; i<bags.length; i++) {
			if (bags[i].type != 1 && bags[i].type != 2) continue;
			if (bags[i].data == null) continue;
			// The public key is derived once per bag and cached in pubkey; if deriving fails it
			// stays null and is retried on the next call.
			if (bags[i].pubkey == null) {
				PrivateKey signerAlg = algs.getSignerAlg(bags[i].data, null, 0, null);
				if (signerAlg != null) try {
					bags[i].pubkey = Ddec.TryGetElementBuf(signerAlg.getPublicKeyInfo(), "SsG");
					signerAlg.cleanup();
				}
				catch (DsException e) {}
			}
			if (Arrays.equals(publicKey, bags[i].pubkey)) return i;
		}
		return -1;
	}

	public byte[] keyIdByLabel(String label) {
		for (int x=0; x<bags.length; x++) {
			if (bags[x].type == 1 || bags[x].type == 2) {
				if (label.equals(getBagLabel(x))) 
					return Ddec.TryGetElementBuf(bags[x].attribs, "a1.2.840.113549.1.9.21UQ");
			}
		}
		return null;
	}

	public boolean login(String password) throws KeyStoreException, DsAlgorithmException {
		if (loggedIn) throw new KeyStoreException("already loggedIn", null);
		if (empty) {
			if (cachedPsw == null || !cachedPsw.equals(password)) return false;
			loggedIn = true;
			return true;
		}
		String macOid = DerGetOid(macData, "SSSD");
		byte[] salt = DerGetBytes(macData, "SsQ");
		byte[] savedDigest = DerGetBytes(macData, "SSsQ");

		int iterations;
		// When the MAC data has no iteration count, 1 is used.
		if (Ddec.DerIsElementPresent(macData, "SsqI"))
			iterations = Ddec.TryGetElementInt(macData, "SsqI");
		else
			iterations = 1;

		PasswordBasedAlg alg = algs.getPasswordBasedAlg(password, macOid, salt, iterations, null, null);
		if (alg == null) throw new KeyStoreException("", new DsAlgorithmException());
		MessageDigestAlg digester = alg.getDigester();
		if (digester == null) throw new KeyStoreException("", new DsAlgorithmException());
		digester.update(authSafe);
		byte[] digest = digester.getDigest();
		// Any length or byte difference means a wrong password, and the slot stays logged out.
		if (savedDigest.length != digest.length) return false;
		for (int i=0; i<savedDigest.length; i++) {
			if (savedDigest[i] != digest[i]) return false;
		}
		cachedPsw = password;
		loggedIn = true;
		empty = false;
		// Bags loaded before login are replaced by a full reparse that now decrypts.
		bags = new PfxBag[0];
		try {
			parseAuthSafe();
			return true;
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			// If the reparse fails, the slot returns to the logged-out state and reloads only the
			// unencrypted bags.
			cachedPsw = null;
			loggedIn = false;
			bags = new PfxBag[0];
			parseAuthSafe();
			return false;
		} 
	}

	public void logout() throws DsAlgorithmException, KeyStoreException {
		// Pending changes must be encoded while the password is still cached.
		if (modified) getEncoded();
		cachedPsw = null;
		loggedIn = false;
	}

	public void removeBag(int idx) {
		// Later bags move down one place, so every index after idx drops by one.
		for (int i=idx; i<bags.length-1; i++) bags[i] = bags[i+1];
		PfxBag[] newBags = new PfxBag[bags.length - 1];
		System.arraycopy(bags, 0, newBags, 0, bags.length - 1);
		bags = newBags;
		modified = true;
	}

	public void setBagAttribute(int idx, String attrOid, int intag, byte[] value) {
		DerEncoder writer = new DerEncoder();
		// Rebuilds the attribute SET by copying each attribute whose OID differs and then
		// appending the new one, so setting an OID replaces it rather than duplicating it. The
		// value is written under tag intag; tag 4 makes it an OCTET STRING.
		writer.SetBegin();
		if (bags[idx].attribs != null) {
			Ddec.DerSearchRec isj = Ddec.DerFindElementInit(bags[idx].attribs, "U");
			while (Ddec.DerFindNextElement(isj) != null) {
				String oid = Ddec.TryGetElementOid(isj.der, "SD");
				if (!attrOid.equals(oid)) writer.addObject(isj.der.Copy(isj.size));
			}
		}
		writer.SeqBegin();
		writer.addOid(attrOid);
		writer.SetBegin();
		writer.addSpecific((byte)intag, value);
		writer.SetEnd();
		writer.SeqEnd();
		writer.SetEnd();
		bags[idx].attribs = writer.getEncoded();
		modified = true;
	}

	public boolean setSlotProperty(String property, String value) {
		// Takes the fields auth, pbe, prf and enc, then optional iterations and salt length; an
		// empty field keeps the current value. For example "1.3.14.3.2.26,,,,20000" changes only
		// the MAC OID and the iteration count.
		if (property.toLowerCase().equals("algs")) {
			String[] algs = value.split(",");
			if (algs[0].length() > 0) defAuthOid = algs[0];
			if (algs[1].length() > 0) defPbeOid = algs[1];
			if (algs[2].length() > 0) defPrfOid = algs[2];
			if (algs[3].length() > 0) defEncOid = algs[3];
			if (algs.length > 4 && algs[4].length() > 0) defaultIterations = Integer.parseInt(algs[4]);
			if (algs.length > 5 && algs[5].length() > 0) defaultSaltLength = Integer.parseInt(algs[5]);
			return true;
		}
		if (property.toLowerCase().equals("decryptcerts")) {
			String[] splt = value.split(",");
			if (splt.length > 0) {
				// "now" moves certificate and CRL bags to the plain content on the next encode;
				// any other value falls through and returns false.
				if (splt[0].equals("now")) {
					for (int i=0; i<bags.length; i++) {
						if (bags[i].type == 3 || bags[i].type == 4) {
							bags[i].encrypted = false;
							modified = true;
						}
					}
					return true;
				}
			}
		}
		if (property.toLowerCase().equals("certificateencryption")) {
			String[] split = value.split(",");
			// Only "true" enables it, and it affects only bags added later through insertBag.
			if (split.length > 0) defaultEncryptCert = split[0].equals("true");
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return description;
	}

}
