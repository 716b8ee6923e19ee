/*
 * Implements the KeyStore slot interface over an array of DatSlot objects, with one slot per
 * parsed key body. Constructors fill the array through addSlot, so a slot number is the position
 * where the slot was appended. Per-slot calls check the index with ensureSlot and then delegate to
 * that DatSlot. Search methods that take a slot treat a negative value as "all slots". Private
 * keys come out through makeKey, which needs PKCS#8 data from the slot and a signer built by the
 * algorithm factory. updateSlot can write a slot back only if a file path was recorded for it.
 */
package ua.minevan.DsLib.KeyStores;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidOperationException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.PathUtil;

public class KeyStoreDAT extends KeyStore {
	/**
	 * Starts empty, and addSlot replaces it with an array one longer, so indexes handed out
	 * earlier keep naming the same slot.
	 */
	private DatSlot[] slots = new DatSlot[0];
	private CryptoAlgorithmFactory algs;

	public KeyStoreDAT(CryptoAlgorithmFactory algs) {
		this.algs = algs;
		try {
			// A store built without data gets a single slot made from null bodies and titled
			// "default"; the checked parse exception is rethrown unchecked because this
			// constructor declares none.
			addSlot(null, null, "default");
		} catch(DsDataCorruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	public KeyStoreDAT(byte[] fileBody, byte[] fileBody1, CryptoAlgorithmFactory algs) throws DsDataCorruptedException {
		this.algs = algs;
		// The second body is optional and goes to DatSlot together with the main one;
		// KeyStoreFactory passes here the bytes that follow the first DER element.
		addSlot(fileBody, fileBody1, "default");
	}

	public KeyStoreDAT(String fileName, CryptoAlgorithmFactory algs) throws IOException, DsException {
		this.algs = algs;
		// A name containing * or ? is a mask: every file in its parent directory that matches it
		// becomes a candidate, using the current directory when the name has no parent.
		boolean mask = fileName.indexOf('*') >= 0 || fileName.indexOf('?') >= 0;
		File[] contents = new File[]{ new File(fileName) };
		if (mask) {
			String dirname = contents[0].getParent();
			if (dirname == null)
				dirname = ".";
			contents = new File(dirname).listFiles(
				new KeyStorePKCS12.MsWinFilter(contents[0].getName()));
			// listFiles gives null when the directory cannot be listed, and the empty array then
			// makes the loop do nothing.
			if (contents == null)
				contents = new File[0];
		} else if (!contents[0].exists())
			throw new FileNotFoundException(fileName);
		for(File scan : contents) if (!scan.isDirectory()) {
			String curname = scan.getPath();
			byte[] fileBody = KeyStorePKCS12.readAllBytes(scan);
			byte[] fileBody1 = null;
			// Bodies of 16 bytes or fewer, or ones that do not begin with 0x30, are skipped
			// without error, so a mask quietly ignores files of other kinds.
			if (fileBody.length <= 16 || fileBody[0] != (byte)48)
				continue;
			// The sibling name replaces the trailing "6" with "11" and keeps the original
			// extension, e.g. "Key6.DAT" becomes "Key11.DAT"; a missing or unreadable sibling just
			// leaves the second body null.
			if (curname.toLowerCase().endsWith("6.dat")) {
				String sibname = curname.substring(0, curname.length() - 5) + "11" +
					curname.substring(curname.length() - 4, curname.length());
				try {
					fileBody1 = KeyStorePKCS12.readAllBytes(new File(sibname));
				} catch(IOException exx) {
					;
				}
			}
			String title = scan.getName();
			int indexOfDot = title.lastIndexOf('.');
			// A name that begins with its only dot, such as ".dat", keeps its full text as the
			// title because the dot index must be above zero.
			if (indexOfDot > 0)
				title = title.substring(0, indexOfDot);
			int x = addSlot(fileBody, fileBody1, title);
			// Recording the path is what lets updateSlot write this slot back later.
			slots[x].fileName = curname;
		}
		// A plain file name must produce exactly one slot, so a file rejected by the header check
		// is reported as not found.
		if (!mask && slots.length != 1)
			throw new FileNotFoundException(contents[0].getName());
	}

	private void ensureSlot(int x) {
		if (x < 0 || x >= slots.length)
			throw new IllegalArgumentException();
	}

	/**
	 * Asks a CMP server through the transport for the certificate of keyId, passing 2 when the
	 * whole chain is wanted and 1 otherwise.
	 */
	static public CertstoreCms getCertificateChainCMP(UriTransport transport,
		String uri, byte[] keyId, boolean requestChain) throws IOException {
		return DatSlot.RequestCmpServer(transport, uri, keyId,
			null, requestChain ? 2 : 1);
	}

	/**
	 * DatSlot parses the bodies before the array grows, so a corrupted body throws and leaves the
	 * existing slots untouched; the return value is the old length, which is the new slot's index.
	 */
	public int addSlot(byte[] body, byte[] body2, String title) throws DsDataCorruptedException {
		int result = slots.length;
		DatSlot slot = new DatSlot(body, body2, title, algs);
		DatSlot[] newslots = new DatSlot[slots.length + 1];
		System.arraycopy(slots, 0, newslots, 0, slots.length);
		slots = newslots;
		newslots[result] = slot;
		return result;
	}

	@Override public void changePassword(int x, String oldPassword, String newPassword)
		throws KeyStoreException {
		ensureSlot(x);
		// DatSlot signals a wrong old password by returning false.
		if (!slots[x].changePassword(oldPassword, newPassword))
			throw new KeyStoreInvalidPasswordException();
	}

	@Override public String[] enumLabels(int x) throws KeyStoreException {
		ensureSlot(x);
		ArrayList<String>	cont = new ArrayList<String>();
		for(int y = 0; y < slots[x].bagsLength; y++)
			cont.add(slots[x].getBagLabel(y));
		return cont.toArray(new String[cont.size()]);
	}

	/**
	 * Slot ids are just the positions 0 to n-1; the refresh flag is not used because the array
	 * changes only through addSlot.
	 */
	@Override public int[] enumSlots(boolean refresh) throws KeyStoreException {
		int[] result = new int[slots.length];
		for(int x = 0; x < result.length; x++)
			result[x] = x;
		return result;
	}

	/**
	 * An index at or above the slot count throws, while a negative one selects every slot and the
	 * per-slot counts are added together.
	 */
	@Override public int findAssociatedCertificates(int slot, String uri) {
		if (slot >= slots.length)
			throw new IllegalArgumentException();
		int result = 0;
		for(int x = 0; x < slots.length; x++) if (slot < 0 || slot == x)
			result += slots[x].findExternalCertificates(uri);
		return result;
	}
	
	/**
	 * Follows the same slot rules as findAssociatedCertificates, but fetches the certificates over
	 * the given CMP channel.
	 */
	@Override public int findAssociatedCertificatesByCMP(int slot, UriTransport channel, String uri) {
		if (slot >= slots.length)
			throw new IllegalArgumentException();
		int result = 0;
		for(int x = 0; x < slots.length; x++) if (slot < 0 || slot == x)
			result += slots[x].findExternalCertificatesCMP(channel, uri);
		return result;
	}
	
	@Override public int findSlot(String description) throws KeyStoreException {
		if (description == null || description.length() == 0) {
			if (slots.length <= 0)
				throw new KeyStoreNotFoundException();
			return 0;
		}
		for(int x = 0; x < slots.length; x++) {
			if (description.charAt(0) == '@') {
				if (slots[x].description.toLowerCase().startsWith(description.substring(1).toLowerCase()))
					return x;
			} else if (slots[x].description.toLowerCase().equals(description.toLowerCase()))
				return x;
		}
		throw new KeyStoreNotFoundException();
	}

	/**
	 * Matches by subject key identifier across all slots first, then by public key info. On a
	 * match the certificate is offered to the slot through trySuitableCertificate before the slot
	 * index is returned.
	 */
	@Override public int findSlot(Certificate cert) throws KeyStoreException {
		byte[] keyid = cert.getSubjectKeyIdentifier();
		if (keyid != null) {
			for(int x = 0; x < slots.length; x++) {
				int y = slots[x].keyByKeyIdentifier(keyid);
				if (y >= 0) {
					slots[x].trySuitableCertificate(y, cert);
					return x;
				}
			}
		}
		byte[] pubkey = cert.getPublicKeyInfo();
		for(int x = 0; x < slots.length; x++) {
			int y = slots[x].keyByPublic(pubkey);
			if (y >= 0) {
				slots[x].trySuitableCertificate(y, cert);
				return x;
			}
		}
		throw new KeyStoreNotFoundException();
	}

	/**
	 * The id must hold at least one byte. A first byte of 4 marks a DER-wrapped key identifier,
	 * which is unwrapped with Ddec; any other id is matched as a certificate id.
	 */
	@Override public int findSlot(byte[] id) throws KeyStoreException {
		if (id[0] != (byte)4) {
			for(int x = 0; x < slots.length; x++)
				if (slots[x].keyByCertId(id) >= 0)
					return x;
		} else {	// key identifier
			byte[] keyId = Ddec.TryGetElementBuf(id, "Q");
			if (keyId != null)
				for(int x = 0; x < slots.length; x++)
					if (slots[x].keyByKeyIdentifier(keyId) >= 0)
						return x;
		}
		throw new KeyStoreNotFoundException();
	}

	/**
	 * Returns the first certificate, in slot and bag order, whose public key matches the key's, or
	 * null when none does; a failure to read the key's public key info is wrapped in
	 * KeyStoreException.
	 */
	@Override public Certificate getCertificate(int slot, PrivateKey key) throws KeyStoreException {
		if (slot >= slots.length)
			throw new IllegalArgumentException();
		byte[] publicKeyInfo;
		try {
			publicKeyInfo = key.getPublicKeyInfo();
		} catch(DsException ex) {
			throw new KeyStoreException("", ex);
		}
		Certificate result = null;
		for(int x = 0; x < slots.length; x++) if (slot < 0 || slot == x) {
			int idx = slots[x].certByPublic(publicKeyInfo);
			if (idx >= 0) {
				result = slots[x].getCert(idx);
				break;
			}
		}
		return result;
	}

	/**
	 * Climbs from the target by taking, on each pass, the first certificate in any slot that
	 * signed the current target, and that issuer becomes the next target. The target itself is
	 * left out, and a self-signed target gives an empty array. The climb stops when no issuer is
	 * found, after adding a self-signed issuer, or after 16 links.
	 */
	@Override public Certificate[] getCertificateChain(Certificate target) {
		if (target.isSelfSigned())
			return new Certificate[0];
		ArrayList<Certificate> cont = new ArrayList<Certificate>();
		int depth = 0;
		for(;;) {
			boolean located = false;
			for(int x = 0; x < slots.length; x++) {
				for(int y = 0; y < slots[x].bagsLength; y++) {
					Certificate temp = slots[x].getCert(y);
					if (temp != null && temp.isSignerOf(target)) {
						target = temp;
						located = true;
						cont.add(temp);
						depth++;
						break;
					}
				}
				if (located)
					break;
			}
			if (!located || target.isSelfSigned() || depth >= 16)
				break;
		}
		return cont.toArray(new Certificate[cont.size()]);
	}

	@Override public Certificate[] getCertificates(int slot, boolean priv,
		int usageRestrict, String algRestrict) {
		if (slot >= slots.length)
			throw new IllegalArgumentException();
		ArrayList<Certificate> cont = new ArrayList<Certificate>();
		for(int x = 0; x < slots.length; x++) if (slot < 0 || slot == x)
			for(int y = 0; y < slots[x].bagsLength; y++) {
				Certificate cert = slots[x].getCert(y);
				if (cert == null)
					continue;
				int ku = cert.getKu();
				// each restriction bit requires matching key usage bits
				if ((usageRestrict & 4) != 0 && (ku & 0x06) == 0)
					continue;
				if ((usageRestrict & 1) != 0 && (ku & 0xc0) == 0)
					continue;
				if ((usageRestrict & 2) != 0 && (ku & 0x38) == 0)
					continue;
				// algRestrict is an OID prefix, so "1.2" also matches "1.2.3".
				if (algRestrict != null && !cert.getPublicKeyAlgOid().startsWith(algRestrict))
					continue;
				// When priv is set, a certificate is kept only if the same slot holds its key,
				// found first by key identifier and then by public key.
				if (priv) {
					int z = -1;
					byte[] keyid = cert.getSubjectKeyIdentifier();
					if (keyid != null)
						z = slots[x].keyByKeyIdentifier(keyid);
					if (z < 0)
						z = slots[x].keyByPublic(cert.getPublicKeyInfo());
					if (z < 0)
						continue;
				}
				cont.add(cert);
			}
		return cont.toArray(new Certificate[cont.size()]);
	}

	@Override public byte[] getEncoded(int slot) throws KeyStoreException {
		ensureSlot(slot);
		return slots[slot].getEncoded();
	}

	@Override public byte[] getKeyIdentifier(int slot, String label) {
		ensureSlot(slot);
		byte[] result = slots[slot].keyIdByLabel(label);
		// Returns a copy, so edits by the caller do not reach the array the slot returned; null
		// passes through unchanged.
		return result != null ? result.clone() : result;
	}

	@Override public PrivateKey getPrivateKey(int slot, String label) throws KeyStoreException {
		ensureSlot(slot);
		int keyslot = slots[slot].keyByLabel(label);
		// A negative index from the label lookup becomes KeyStoreNotFoundException in makeKey.
		return makeKey(slot, keyslot);
	}

	/**
	 * Uses the same order as findSlot(Certificate), key identifier first and then public key, but
	 * looks only inside the given slot.
	 */
	@Override public PrivateKey getPrivateKey(int slot, Certificate cert) throws KeyStoreException {
		ensureSlot(slot);
		int index = -1;
		byte[] keyId = cert.getSubjectKeyIdentifier();
		if (keyId != null) {
			index = slots[slot].keyByKeyIdentifier(keyId);
			if (index >= 0)
				slots[slot].trySuitableCertificate(index, cert);
		}
		if (index < 0) {
			byte[] pubkey = cert.getPublicKeyInfo();
			index = slots[slot].keyByPublic(pubkey);
			if (index >= 0)
				slots[slot].trySuitableCertificate(index, cert);
		}
		return makeKey(slot, index);
	}

	/**
	 * Reads the id the same way as findSlot(byte[]); a key identifier that cannot be unwrapped
	 * gives -1 and so ends as not found.
	 */
	@Override public PrivateKey getPrivateKey(int slot, byte[] id) throws KeyStoreException {
		ensureSlot(slot);
		int index;
		if (id[0] != (byte)4) {
			index = slots[slot].keyByCertId(id);
		} else {
			byte[] keyId = Ddec.TryGetElementBuf(id, "Q");
			index = keyId != null ? slots[slot].keyByKeyIdentifier(keyId) : -1;
		}
		return makeKey(slot, index);
	}

	@Override public SlotInfo getSlotInfo(int x) throws KeyStoreException {
		ensureSlot(x);
		SlotInfo result = new SlotInfo();
		result.description = slots[x].description;
		result.label = "";
		result.serial = "";
		// The flag value is always 0x49, with 0x4080 added for a slot that is not empty; the slot
		// is always reported as software with no pin pad and a password of 6 to 64 characters.
		result.flags = 0x49;
		if (!slots[x].empty)
			result.flags |= 0x4080;
		result.minPasswordLength = 6;
		result.maxPasswordLength = 64;
		result.hardware = false;
		result.pinpad = false;
		return result;
	}

	@Override public boolean isLoggedIn(int slot) throws KeyStoreException {
		ensureSlot(slot);
		return slots[slot].isLoggedIn();
	}

	@Override public void login(int slot, String password) throws KeyStoreException {
		ensureSlot(slot);
		if (!slots[slot].login(password))
			throw new KeyStoreInvalidPasswordException();
	}

	@Override public void logout(int slot) throws KeyStoreException {
		ensureSlot(slot);
		slots[slot].logout();
	}

	/**
	 * A negative index means not found. A null PKCS#8 body is reported as login required. A null
	 * signer from the factory is reported as a key loading error.
	 */
	protected PrivateKey makeKey(int slot, int index) throws KeyStoreException {
		if (index < 0)
			throw new KeyStoreNotFoundException();
		byte[] pkcs8 = slots[slot].pkcs8data(index);
		if (pkcs8 == null)
			throw new KeyStoreLoginRequiredException();
		PrivateKey result = algs.getSignerAlg(pkcs8, null, -1, null);
		if (result == null)
			throw new KeyStoreException("Key loading error", new DsAlgorithmException());
		return result;
	}

	/**
	 * Writes each certificate as a separate file in dirname, named by CertstoreCms; a file that
	 * already exists is overwritten.
	 */
	@Override public void storeAssociatedCertificates(int slot, String dirname) throws IOException {
		if (slot >= slots.length)
			throw new IllegalArgumentException();
		for(int x = 0; x < slots.length; x++) if (slot < 0 || slot == x)
			for(int y = 0; y < slots[x].bagsLength; y++) {
				Certificate cert = slots[x].getCert(y);
				if (cert != null) {
					String outfile = PathUtil.combine(dirname,
						CertstoreCms.makeCachingFilename(cert));
					FileOutputStream fos = new FileOutputStream(outfile);
					try {
						fos.write(cert.getEncoded());
					} finally {
						fos.close();
					}
				}
			}
	}

	/**
	 * A slot without a file path cannot be written. If the first open fails and the file is
	 * hidden, the DOS hidden attribute is cleared, the file is rewritten, and the attribute is set
	 * again afterwards.
	 */
	@Override public void updateSlot(int x) throws KeyStoreException, IOException {
		ensureSlot(x);
		if (slots[x].fileName == null)
			throw new KeyStoreInvalidOperationException("memory slot", new DsInvalidOperationException("memory slot"));
		File target = new File(slots[x].fileName);
		FileOutputStream fos;
		boolean hidden = false;
		try {
			fos = new FileOutputStream(target);
		} catch(FileNotFoundException ex) {
			// Only a hidden target is retried, and any other open failure is passed on to the
			// caller.
			if (!Files.isHidden(target.toPath()))
				throw ex;
			Files.setAttribute(target.toPath(), "dos:hidden", false);
			hidden = true;
			fos = new FileOutputStream(target);
		}
		try {
			fos.write(slots[x].getEncoded());
		} finally {
			fos.close();
		}
		if (hidden)
			Files.setAttribute(target.toPath(), "dos:hidden", true);
	}
}
