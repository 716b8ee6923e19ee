/*
 * Presents one or more PKCS#12 containers as numbered slots of a key store, each slot being a
 * PfxSlot that holds bags of keys and certificates. Slots come from files (a single path or a
 * wildcard pattern matched by MsWinFilter), from an encoded blob, or from a new empty container,
 * and are appended by addSlot. Lookups, enumeration and certificate-chain building walk the bags
 * of one slot or of every slot, while changes to keys and certificates need the slot to be logged
 * in first. updateSlot writes a changed slot back to the file it was read from.
 */
package ua.minevan.DsLib.KeyStores;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidOperationException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.PathUtil;

public class KeyStorePKCS12 extends KeyStore
{
	/**
	 * Grown by one entry per addSlot call; slot numbers used by every other method are indexes
	 * into this array, and slots are never removed.
	 */
	private PfxSlot[] slots = new PfxSlot[0];

	/**
	 * Shared with every PfxSlot created here and used to generate keys and to rebuild PrivateKey
	 * objects from stored encodings.
	 */
	private CryptoAlgorithmFactory algs;

	public KeyStorePKCS12(String storePath, CryptoAlgorithmFactory algs) throws IOException, DsException
	{
		this.algs = algs;
		// A '*' or '?' anywhere in the path switches to pattern mode, in which a missing directory
		// or no match yields no slots instead of an error.
		boolean hasPattern = storePath.indexOf('*') >= 0 || storePath.indexOf('?') >= 0;
		File[] files = new File[] { new File(storePath) };
		if (hasPattern)
		{
			String dir = files[0].getParent();
			if (dir == null)
				dir = ".";
			// listFiles returns null when the directory cannot be listed, which is mapped to an
			// empty list just below.
			files = new File(dir).listFiles(new MsWinFilter(files[0].getName()));
			if (files == null)
				files = new File[0];
		}
		else if (!files[0].exists())
			throw new FileNotFoundException(storePath);
		for (File file : files)
		{
			if (file.isDirectory())
				continue;
			byte[] contents = readAllBytes(file);
			// Rejects files with trailing bytes or a truncated body: the first DER element's total
			// size must equal the file length exactly.
			if (contents.length != Ddec.DerGetTotalSize(contents))
				throw new DsDataCorruptedException();
			String fileName = file.getName();
			int dot = fileName.lastIndexOf('.');
			// The dot test uses "> 0" so a name like ".pfx" keeps its whole text as the
			// description; "key.p12" becomes "key".
			if (dot > 0)
				fileName = fileName.substring(0, dot);
			int slotIndex = addSlot(contents, fileName);
			// Only slots read from files get a path, which is what lets updateSlot save them
			// later.
			slots[slotIndex].fileName = file.getPath();
		}
	}

	public KeyStorePKCS12(CryptoAlgorithmFactory algs)
	{
		this.algs = algs;
		try
		{
			// Creates a single empty slot; the checked corruption exception cannot come from a
			// null encoding here, so it is rethrown unchecked.
			addSlot(null, "default");
		}
		catch (DsDataCorruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public KeyStorePKCS12(byte[] encoded, CryptoAlgorithmFactory algs) throws DsDataCorruptedException
	{
		this.algs = algs;
		addSlot(encoded, "default");
	}

	/**
	 * Every per-slot method calls this first, so a bad slot number fails with
	 * IllegalArgumentException before any bag is touched.
	 */
	private void ensureSlot(int slotIndex)
	{
		if (slotIndex < 0 || slotIndex >= slots.length)
			throw new IllegalArgumentException();
	}

	static byte[] readAllBytes(File file) throws IOException
	{
		FileInputStream stream = new FileInputStream(file);
		try
		{
			// The buffer is sized from the file length, and the constructor then checks that size
			// against the DER length.
			byte[] eContent = new byte[(int)file.length()];
			stream.read(eContent);
			return eContent;
		}
		finally
		{
			stream.close();
		}
	}

	/**
	 * The new PfxSlot is built before the array is replaced, so if parsing throws the store keeps
	 * its previous slots unchanged. Returns the index of the new slot, which equals the old slot
	 * count.
	 */
	public int addSlot(byte[] encoded, String description) throws DsDataCorruptedException
	{
		int slotIndex = slots.length;
		PfxSlot ns = new PfxSlot(encoded, description, algs);
		PfxSlot[] ps = new PfxSlot[1 + slots.length];
		System.arraycopy(slots, 0, ps, 0, slots.length);
		slots = ps;
		slots[slotIndex] = ns;
		return slotIndex;
	}

	/**
	 * PfxSlot reports a wrong old password by returning false, which becomes
	 * KeyStoreInvalidPasswordException; algorithm failures are wrapped in KeyStoreException.
	 */
	@Override
	public void changePassword(int slot, String oldPassword, String newPassword) throws KeyStoreException
	{
		ensureSlot(slot);
		try
		{
			if (!slots[slot].changePassword(oldPassword, newPassword))
				throw new KeyStoreInvalidPasswordException();
		}
		catch (DsAlgorithmException e)
		{
			throw new KeyStoreException("", e);
		}
	}

	@Override
	public void deleteKeyEntry(int slot, PrivateKey key) throws KeyStoreException
	{
		ensureSlot(slot);
		if (!slots[slot].isLoggedIn())
			throw new KeyStoreLoginRequiredException();
		byte[] publicKeyInfo;
		int keyIndex;
		try
		{
			publicKeyInfo = key.getPublicKeyInfo();
			// The key is matched first by its exact PKCS#8 encoding and, failing that, by its
			// public key info, so a key whose stored encoding differs can still be found.
			keyIndex = slots[slot].keyByPkcs8(key.getEncoded());
		}
		catch (DsException e)
		{
			throw new KeyStoreException("", e);
		}
		if (keyIndex < 0)
			keyIndex = slots[slot].keyByPublic(publicKeyInfo);
		if (keyIndex < 0)
			throw new KeyStoreNotFoundException();
		slots[slot].removeBag(keyIndex);
		// The certificate with the same public key is looked up afresh after the key bag is
		// removed rather than before, and its absence is not an error.
		int certIndex = slots[slot].certByPublic(publicKeyInfo);
		if (certIndex >= 0)
			slots[slot].removeBag(certIndex);
	}

	@Override
	public String[] enumLabels(int slot) throws KeyStoreException
	{
		ensureSlot(slot);
		ArrayList<String> labels = new ArrayList<String>();
		// Bags of type 2 are the ones importPrivateKey inserts for keys, and type 1 bags are
		// listed alongside them; certificate bags (type 3) are left out.
		for (int i = 0; i < slots[slot].bags.length; i++)
			if (slots[slot].bags[i].type == 1 || slots[slot].bags[i].type == 2)
				labels.add(slots[slot].getBagLabel(i));
		return labels.toArray(new String[labels.size()]);
	}

	@Override
	public int[] enumSlots(boolean withToken) throws KeyStoreException
	{
		// Every slot is reported regardless of the argument, numbered 0 to slot count minus one.
		int[] rgSlots = new int[slots.length];
		for (int i = 0; i < rgSlots.length; i++)
			rgSlots[i] = i;
		return rgSlots;
	}

	protected static class KeyGenerationParam
	{
		public int keyLength;
		public byte[] algParam;

		public KeyGenerationParam(int keyLength, byte[] algParam)
		{
			super();
			this.keyLength = keyLength;
			this.algParam = algParam;
		}
	}

	/**
	 * Derives key size and parameters from a certificate's public key info so a new key can match
	 * it. For the RSA algorithm identifier the length comes from the selected element's byte count
	 * rounded down to a multiple of 4, times 8: a 257-byte modulus with a leading zero gives 256 *
	 * 8 = 2048 bits. Other algorithms get length 0 and pass the selected parameters element
	 * through unchanged.
	 */
	protected KeyGenerationParam extractKeyGenerationParams(String algOid, byte[] publicKeyInfo)
	{
		if (algOid.equals("1.2.840.113549.1.1.1"))
		{
			byte[] keyInfo = Ddec.TryGetElementBuf(publicKeyInfo, "SsGSI");
			int keyLength = (keyInfo.length & ~3) * 8;
			return new KeyGenerationParam(keyLength, null);
		}
		else
		{
			byte[] param = Ddec.TryGetElementBuf(publicKeyInfo, "SSdx");
			return new KeyGenerationParam(0, param);
		}
	}

	@Override
	public int findAssociatedCertificates(int inSlot, String store)
	{
		// A negative slot number means all slots; only numbers past the end are rejected. The
		// result is the total count imported across the slots visited.
		if (inSlot >= slots.length)
			throw new IllegalArgumentException();

		int imported = 0;
		for (int slot = 0; slot < slots.length; slot++)
		{
			if (inSlot >= 0 && inSlot != slot)
				continue;
			imported += slots[slot].findExternalCertificates(store);
		}
		return imported;
	}

	@Override
	public int findAssociatedCertificatesByCMP(int inSlot, UriTransport transport, String store)
	{
		if (inSlot >= slots.length)
			throw new IllegalArgumentException();

		int imported = 0;
		for (int slot = 0; slot < slots.length; slot++)
		{
			if (inSlot >= 0 && inSlot != slot)
				continue;
			imported += slots[slot].findExternalCertificatesCMP(transport, store);
		}
		return imported;
	}

	@Override
	public int findSlot(String description) throws KeyStoreException
	{
		// An empty or null description picks slot 0. A description starting with '@' matches the
		// first slot whose description starts with the rest, ignoring case; otherwise the first
		// case-insensitive exact match wins.
		if (description == null || description.length() == 0)
			if (slots.length > 0)
				return 0;
			else
				throw new KeyStoreNotFoundException();
		for (int i = 0; i < slots.length; i++)
			if (description.charAt(0) == '@')
			{
				if (slots[i].description.toLowerCase().startsWith(description.substring(1).toLowerCase()))
					return i;
			}
			else if (slots[i].description.toLowerCase().equals(description.toLowerCase()))
				return i;
		throw new KeyStoreNotFoundException();
	}

	/**
	 * Tries three ways in order: the certificate's subject key identifier against stored key
	 * identifiers, then a certificate bag with the same public key whose localKeyId attribute
	 * leads to a key, then a key whose public key matches directly.
	 */
	@Override
	public int findSlot(Certificate certificate) throws KeyStoreException
	{
		byte[] subjectKeyId = certificate.getSubjectKeyIdentifier();
		if (subjectKeyId != null)
			for (int i = 0; i < slots.length; i++)
			{
				int idx = slots[i].keyByKeyIdentifier(subjectKeyId);
				if (idx < 0)
					continue;
				return i;
			}

		byte[] publicKeyInfo = certificate.getPublicKeyInfo();

		for (int i = 0; i < slots.length; i++)
		{
			// This pass skips slots that are already logged in and checks only the others.
			if (slots[i].isLoggedIn())
				continue;
			int idx = slots[i].certByPublic(publicKeyInfo);
			if (idx < 0)
				continue;
			byte[] refBag = slots[i].bags[idx].attribs;
			if (refBag == null)
				continue;
			// Reads the localKeyId attribute of the certificate bag, the same attribute
			// importPrivateKey and setCertificate write, to reach the key it is linked to.
			subjectKeyId = Ddec.TryGetElementBuf(refBag, "a1.2.840.113549.1.9.21UQ");
			if (slots[i].keyByKeyIdentifier(subjectKeyId) < 0)
				continue;
			return i;
		}
		for (int i = 0; i < slots.length; i++)
		{
			int idx = slots[i].keyByPublic(publicKeyInfo);
			if (idx < 0)
				continue;
			return i;
		}
		throw new KeyStoreNotFoundException();
	}

	@Override
	public int findSlot(byte[] CERTID) throws KeyStoreException
	{
		// A first byte of 4, the DER tag of an OCTET STRING, marks a wrapped key identifier; any
		// other first byte is matched as a certificate id. An empty array throws
		// ArrayIndexOutOfBoundsException.
		if (CERTID[0] != 4)
		{
			for (int i = 0; i < slots.length; i++)
				if (slots[i].keyByCertId(CERTID) >= 0)
					return i;
		}
		else
		{
			byte[] keyId = Ddec.TryGetElementBuf(CERTID, "Q");
			if (keyId != null)
				for (int i = 0; i < slots.length; i++)
					if (slots[i].keyByKeyIdentifier(keyId) >= 0)
						return i;
		}
		throw new KeyStoreNotFoundException();
	}

	@Override
	public PrivateKey generatePrivateKey(int slot, String label, boolean embedded, String algOid, int keyLength,
		byte[] algParam) throws KeyStoreException
	{
		ensureSlot(slot);
		// Passing a null encoding asks the factory for a fresh key; a null result means generation
		// failed.
		PrivateKey key = algs.getSignerAlg(null, algOid, keyLength, algParam);
		if (key == null)
			throw new KeyStoreException("Key generation error", new DsAlgorithmException());
		// importPrivateKey throws if the slot is not logged in.
		importPrivateKey(slot, label, embedded, key);
		return key;
	}

	@Override
	public PrivateKey generatePrivateKeyByTemplate(int slot, String label, Certificate cert) throws KeyStoreException
	{
		int ku = cert.getKu();
		// The key usage bits of the template certificate decide the embedded flag, and its
		// algorithm, size and parameters are reused so the new key matches it.
		boolean embedded = ((ku & 0x38) != 0) || (ku == 0);
		String algOid = cert.getPublicKeyAlgOid();
		KeyGenerationParam param = extractKeyGenerationParams(algOid, cert.getPublicKeyInfo());
		return generatePrivateKey(slot, label, embedded, algOid, param.keyLength, param.algParam);
	}

	@Override
	public Certificate getCertificate(int inSlot, PrivateKey key) throws KeyStoreException
	{
		if (inSlot >= slots.length)
			throw new IllegalArgumentException();
		try
		{
			byte[] pubKeyInfo = key.getPublicKeyInfo();
			Certificate cert = null;
			for (int slot = 0; slot < slots.length; slot++)
			{
				if (inSlot >= 0 && inSlot != slot)
					continue;
				// The first certificate bag with the same public key that parses is returned; if
				// it fails to parse the search goes on, and null is returned when nothing matches.
				int idx = slots[slot].certByPublic(pubKeyInfo);
				if (idx < 0)
					continue;
				byte[] encoded = slots[slot].bags[idx].data;
				try
				{
					cert = new Certificate(encoded);
					break;
				} catch (CertificateException e)
				{
					cert = null;
				}
			}
			return cert;
		}
		catch (DsException e)
		{
			throw new KeyStoreException("", e);
		}
	}

	/**
	 * Builds the issuer chain above a certificate from certificate bags in all slots, excluding
	 * the certificate itself. For leaf → intermediate → self-signed root the result is
	 * [intermediate, root]; a self-signed input gives an empty array.
	 */
	@Override
	public Certificate[] getCertificateChain(Certificate last) throws KeyStoreException
	{
		if (last.isSelfSigned())
			return new Certificate[0];
		ArrayList<Certificate> chain = new ArrayList<Certificate>();
		for (;;)
		{
			boolean issuerFound = false;
			for (int slot = 0; slot < slots.length; slot++)
			{
				for (int j = 0; j < slots[slot].bags.length; j++)
				{
					if (slots[slot].bags[j].type != 3)
						continue;
					try
					{
						Certificate cert = new Certificate(slots[slot].bags[j].data);
						if (!cert.isSignerOf(last))
							continue;
						chain.add(last = cert);
					}
					catch (CertificateException e2)
					{
						continue;
					}
					issuerFound = true;
					break;
				}
				if (issuerFound)
					break;
			}
			// Stops when no issuer is found, at a self-signed certificate, or after 16 entries,
			// which also ends loops between certificates that sign each other.
			if (!issuerFound || last.isSelfSigned() || chain.size() >= 16)
				break;
		}
		return chain.toArray(new Certificate[chain.size()]);
	}

	@Override
	public Certificate[] getCertificates(int inSlot, boolean withKeyOnly, int keyUsageMask, String algOidPrefix)
		throws KeyStoreException
	{
		if (inSlot >= slots.length)
			throw new IllegalArgumentException();
		ArrayList<Certificate> certificates = new ArrayList<Certificate>();
		for (int slot = 0; slot < slots.length; slot++)
		{
			if (inSlot >= 0 && inSlot != slot)
				continue;
			for (int j = 0; j < slots[slot].bags.length; j++)
			{
				if (slots[slot].bags[j].type != 3)
					continue;
				Certificate cert;
				try
				{
					cert = new Certificate(slots[slot].bags[j].data);
				}
				catch (CertificateException e)
				{
					continue;
				}
				int ku = cert.getKu();
				// Each set bit of keyUsageMask requires the certificate's key usage to share at
				// least one bit with the matching group; a mask of 0 filters nothing, and
				// algOidPrefix null accepts any algorithm.
				if ((keyUsageMask & 4) != 0 && (ku & 6) == 0)
					continue;
				if ((keyUsageMask & 1) != 0 && (ku & 0xC0) == 0)
					continue;
				if ((keyUsageMask & 2) != 0 && (ku & 0x38) == 0)
					continue;
				if (algOidPrefix != null && !cert.getPublicKeyAlgOid().startsWith(algOidPrefix))
					continue;
				// With withKeyOnly, a certificate is kept only if a key in the same slot is found
				// by subject key identifier, by public key, or through the bag's localKeyId
				// attribute, in that order.
				if (withKeyOnly)
				{
					int idx = -1;
					byte[] subjectKeyId = cert.getSubjectKeyIdentifier();
					if (subjectKeyId != null)
						idx = slots[slot].keyByKeyIdentifier(subjectKeyId);
					if (idx < 0)
						idx = slots[slot].keyByPublic(cert.getPublicKeyInfo());
					if (idx < 0)
					{
						byte[] refBag = slots[slot].bags[j].attribs;
						if (refBag != null)
						{
							subjectKeyId = Ddec.TryGetElementBuf(refBag, "a1.2.840.113549.1.9.21UQ");
							idx = slots[slot].keyByKeyIdentifier(subjectKeyId);
						}
					}
					if (idx < 0)
						continue;
				}
				certificates.add(cert);
			}
		}
		return certificates.toArray(new Certificate[certificates.size()]);
	}

	@Override
	public byte[] getEncoded(int slot) throws KeyStoreException
	{
		ensureSlot(slot);
		try
		{
			return slots[slot].getEncoded();
		}
		catch (DsAlgorithmException e)
		{
			throw new KeyStoreException("", e);
		}
	}

	@Override
	public byte[] getKeyIdentifier(int slot, String label)
	{
		ensureSlot(slot);
		byte[] kid = slots[slot].keyIdByLabel(label);
		// The array is copied, so callers changing the result do not change the array keyIdByLabel
		// returned.
		if (kid != null)
			kid = kid.clone();
		return kid;
	}

	@Override
	public PrivateKey getPrivateKey(int slot, String label) throws KeyStoreException
	{
		ensureSlot(slot);
		int bagIndex = slots[slot].keyByLabel(label);
		return makeKey(slot, bagIndex);
	}

	@Override
	public PrivateKey getPrivateKey(int slot, Certificate cert) throws KeyStoreException
	{
		ensureSlot(slot);
		int keyIndex = -1;
		byte[] subjectKeyId = cert.getSubjectKeyIdentifier();
		if (subjectKeyId != null)
			keyIndex = slots[slot].keyByKeyIdentifier(subjectKeyId);
		if (keyIndex < 0)
		{
			byte[] publicKeyInfo = cert.getPublicKeyInfo();
			keyIndex = slots[slot].keyByPublic(publicKeyInfo);
		}
		return makeKey(slot, keyIndex);
	}

	/**
	 * The certificate id is read the same way as in findSlot(byte[]), but only within the given
	 * slot.
	 */
	@Override
	public PrivateKey getPrivateKey(int slot, byte[] CERTID) throws KeyStoreException
	{
		ensureSlot(slot);
		int bagIndex;
		if (CERTID[0] != 4)
		{
			bagIndex = slots[slot].keyByCertId(CERTID);
		}
		else
		{
			byte[] keyId = Ddec.TryGetElementBuf(CERTID, "Q");
			bagIndex = keyId != null ? slots[slot].keyByKeyIdentifier(keyId) : -1;
		}
		return makeKey(slot, bagIndex);
	}

	@Override
	public SlotInfo getSlotInfo(int slot) throws KeyStoreException
	{
		ensureSlot(slot);
		SlotInfo info = new SlotInfo();
		info.description = slots[slot].description;
		info.label = "";
		info.serial = "";
		// Fixed flag value for software slots; a slot holding data gets extra bits, and the
		// password limits are fixed at 6 to 64 characters.
		info.flags = 73;
		if (!slots[slot].empty)
			info.flags |= 0x4080;
		info.minPasswordLength = 6;
		info.maxPasswordLength = 64;
		info.hardware = false;
		info.pinpad = false;
		return info;
	}

	public void importPrivateKey(int slot, String label, boolean embedded, PrivateKey key) throws KeyStoreException
	{
		ensureSlot(slot);
		if (!slots[slot].isLoggedIn())
			throw new KeyStoreLoginRequiredException();
		byte[] CERTID;
		try
		{
			// The localKeyId stored with the key is the key's digest over the selected part of its
			// public key info, giving a link value that does not depend on any certificate.
			key.digestUpdate(Ddec.TryGetElementBuf(key.getPublicKeyInfo(), "SsG"));
			CERTID = key.digestGet();
		}
		catch (DsException e2)
		{
			throw new KeyStoreException("", e2);
		}

		int bagIndex;
		try
		{
			// Type 2 is the key bag type that enumLabels lists and that makeKey later turns back
			// into a PrivateKey.
			bagIndex = slots[slot].insertBag(key.getEncoded(), 2, null);
		}
		catch (DsException e1)
		{
			throw new KeyStoreException("", e1);
		}
		// localKeyId as OCTET STRING, friendlyName as BMPString
		slots[slot].setBagAttribute(bagIndex, "1.2.840.113549.1.9.21", 4, CERTID);
		// The label is stored only when non-empty, as big-endian UTF-16 text matching the
		// BMPString type.
		if (label != null && label.length() > 0)
			slots[slot].setBagAttribute(bagIndex, "1.2.840.113549.1.9.20", 30,
				ArrayUtil.AsBigEndianUnicode(label));
	}

	@Override
	public boolean isLoggedIn(int slot) throws KeyStoreException
	{
		ensureSlot(slot);
		return slots[slot].isLoggedIn();
	}

	@Override
	public void login(int slot, String password) throws KeyStoreException
	{
		ensureSlot(slot);
		try
		{
			if (!slots[slot].login(password))
				throw new KeyStoreInvalidPasswordException();
		}
		catch (DsAlgorithmException e)
		{
			throw new KeyStoreException("", e);
		}
	}

	@Override
	public void logout(int slot) throws KeyStoreException
	{
		ensureSlot(slot);
		try
		{
			slots[slot].logout();
		}
		catch (DsAlgorithmException e)
		{
			throw new KeyStoreException("", e);
		}
	}

	/**
	 * A negative index from a failed lookup becomes KeyStoreNotFoundException; a bag with null
	 * data becomes KeyStoreLoginRequiredException.
	 */
	protected PrivateKey makeKey(int slot, int bagIndex) throws KeyStoreException
	{
		if (bagIndex < 0)
			throw new KeyStoreNotFoundException();
		byte[] key = slots[slot].bags[bagIndex].data;
		if (key == null)
			throw new KeyStoreLoginRequiredException();
		// Passing an encoding with no algorithm id tells the factory to load a key rather than
		// generate one.
		PrivateKey spk = algs.getSignerAlg(key, null, -1, null);
		if (spk == null)
			throw new KeyStoreException("Key loading error", new DsAlgorithmException());
		return spk;
	}

	@Override
	public void setCertificate(int slot, PrivateKey key, Certificate cert) throws KeyStoreException
	{
		ensureSlot(slot);
		if (!slots[slot].isLoggedIn())
			throw new KeyStoreLoginRequiredException();
		// The do/while(false) is a block that break can leave early: a null certificate only
		// removes the old one, and a certificate without a subject key identifier is stored
		// without linking attributes.
		do
		{
			byte[] publicKeyInfo;
			try
			{
				// Any existing certificate with the same public key is removed first, so setting a
				// certificate replaces it rather than adding a duplicate.
				publicKeyInfo = cert != null ? cert.getPublicKeyInfo() : key.getPublicKeyInfo();
			} catch (DsException e)
			{
				throw new KeyStoreException("", e);
			}
			int certIndex = slots[slot].certByPublic(publicKeyInfo);
			if (certIndex >= 0)
				slots[slot].removeBag(certIndex);
			if (cert == null)
				break;
			int keyIndex;
			try
			{
				keyIndex = slots[slot].keyByPkcs8(key.getEncoded());
			}
			catch (DsException e)
			{
				throw new KeyStoreException("", e);
			}
			// The key must already be stored in the slot; the certificate is not inserted
			// otherwise.
			if (keyIndex < 0)
				throw new KeyStoreNotFoundException();
			certIndex = slots[slot].insertBag(cert.getEncoded(), 3, null);
			byte[] subjectKeyId = cert.getSubjectKeyIdentifier();
			if (subjectKeyId == null)
				break;
			// Writing the subject key identifier as localKeyId on both bags links them, which
			// findSlot and getCertificates use to pair a certificate with its key.
			slots[slot].setBagAttribute(keyIndex, "1.2.840.113549.1.9.21", 4, subjectKeyId);
			slots[slot].setBagAttribute(certIndex, "1.2.840.113549.1.9.21", 4, subjectKeyId);
		}
		while(false);
	}

	@Override
	public void setCertificateChain(int slot, PrivateKey key, Certificate[] chain) throws KeyStoreException
	{
		// The first element becomes the key's certificate; a null or empty chain only removes the
		// current one. The rest are added as plain certificate bags with no link to the key.
		setCertificate(slot, key, chain != null && chain.length > 0 ? chain[0] : null);
		if (chain == null)
			return;
		for (int i = 1; i < chain.length; i++)
			slots[slot].insertBag(chain[i].getEncoded(), 3, null);
	}

	@Override
	public boolean setSlotProperty(int slot, String property, String value)
	{
		ensureSlot(slot);
		return slots[slot].setSlotProperty(property, value);
	}

	@Override
	public void storeAssociatedCertificates(int inSlot, String directory) throws IOException
	{
		if (inSlot >= slots.length)
			throw new IllegalArgumentException();
		for (int slot = 0; slot < slots.length; slot++)
		{
			if (inSlot >= 0 && inSlot != slot)
				continue;
			for (int i = 0; i < slots[slot].bags.length; i++)
			{
				if (slots[slot].bags[i].type != 3)
					continue;
				// certificates that cannot be parsed are skipped
				try
				{
					Certificate cert = new Certificate(slots[slot].bags[i].data);
					// Each certificate goes to a file in the directory named by the certificate
					// store's caching rule; an existing file of that name is overwritten.
					String fileName = PathUtil.combine(directory, CertstoreCms.makeCachingFilename(cert));
					FileOutputStream output = new FileOutputStream(fileName);
					try
					{
						output.write(cert.getEncoded());
					}
					finally
					{
						output.close();
					}
				}
				catch (CertificateException e)
				{
				}
			}
		}
	}

	@Override
	public void updateSlot(int slot) throws KeyStoreException, IOException
	{
		ensureSlot(slot);
		if (slots[slot].fileName == null)
			throw new KeyStoreInvalidOperationException("memory slot",
				new DsInvalidOperationException("memory slot"));
		// The file is truncated and overwritten with the slot's current encoding, which is
		// made first, so a failed encode leaves the file as it was.
		byte[] encoded = getEncoded(slot);
		FileOutputStream output = new FileOutputStream(slots[slot].fileName);
		try
		{
			output.write(encoded);
		}
		finally
		{
			output.close();
		}
	}

	/**
	 * Matches file names against a mask with '*' and '?', ignoring case. A trailing "*.*" is cut
	 * to "*" so it also matches names without a dot, e.g. "key*.*" becomes "key*".
	 */
	static class MsWinFilter implements FilenameFilter
	{
		String mask;

		public MsWinFilter(String mask)
		{
			if (mask.endsWith("*.*"))
				mask = mask.substring(0, mask.length() - 2);
			this.mask = mask.toLowerCase();
		}

		@Override
		public boolean accept(File dir, String _name)
		{
			String name = _name.toLowerCase();
			int iMask = 0;
			int iName = 0;
			int cbMask = mask.length();
			int cbName = name.length();
			for (;;)
			{
				// Running past the end of either string yields '\0', so the mask and name match
				// only when both end together.
				char cMask = iMask < cbMask ? mask.charAt(iMask++) : '\0';
				char cName = iName < cbName ? name.charAt(iName++) : '\0';
				if (cMask == '\0' && cName == '\0')
					return true;
				if (cMask == '*')
				{
					// A '*' at the end of the mask accepts the rest of the name, e.g. "key*"
					// accepts "key1.pfx".
					if (iMask == cbMask)
						return true;
					// jump to the last occurrence of the mask character following the wildcard
					int iFound = name.lastIndexOf(mask.charAt(iMask));
					// iName has already moved one past the current character, hence iName - 1. For
					// mask "*.pfx" and name "a.b.pfx" the last '.' is at 3, so matching resumes
					// there and ".pfx" matches; with no '.' at or after the current position the
					// name is rejected.
					if (iFound < iName - 1)
						return false;
					iName = iFound;
				}
				else if (cMask == cName || cMask == '?')
				{
					continue;
				}
				else
					return false;
			}
		}
	}
}
