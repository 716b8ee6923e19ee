/*
 * Exposes the tokens of one or more PKCS#11 libraries as a KeyStore. Slots are discovered into the
 * slots array, each slot gets one session opened on first use, and certificates found on present
 * tokens are cached in certs. Slot numbers handed to callers are indices into slots; that array
 * only grows, so an index stays valid across rescans and a removed token is only marked not
 * present. Public methods fill these caches on demand through ensureSlots, ensureCertificates or
 * ensureSession, while deleting a key, setting a certificate and rescanning set certs to null so
 * the next read rebuilds it. Keys are located by label, by the "##handle" names enumLabels
 * produces, or by a PKCS#11 search attribute derived from a certificate, and are wrapped as DSTU,
 * RSA or ECDSA key objects by algorithm OID.
 */
package ua.minevan.DsLib.KeyStores;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.Certificates.CertstoreDir;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.PrivateKeys.PKCS11Utils.Pkcs11Module;
import ua.minevan.DsLib.PrivateKeys.PKCS11Utils.Pkcs11Session;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyDstu;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyEcdsa;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyRsa;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.PathUtil;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class KeyStorePKCS11 extends KeyStore
{
	/**
	 * Separator for the library list given to the constructor; String.split treats it as a regular
	 * expression, which for ";" is the plain character.
	 */
	static String libsSeparator = ";";
	
	// data members
	// -----------------------------------------------------------------------
	protected Pkcs11Module[] p11mods;
	/**
	 * Every slot ever seen, in discovery order; its index is the slot number used by all public
	 * methods and by CertRecord.slot.
	 */
	protected SlotRecord[]  slots;
	/**
	 * Certificates read from tokens plus ones found externally; null means not built yet or
	 * invalidated.
	 */
	protected CertRecord[]  certs;
	/**
	 * Passed on to every private key object and used for the digest in getKeyIdentifier.
	 */
	private CryptoAlgorithmFactory algs;
	
	// class definition
	// -----------------------------------------------------------------------
	protected static class SlotRecord
	{
		/**
		 * Index into p11mods of the library that owns this slot; mSlot is that library's own slot
		 * id.
		 */
		public int moduleIx;
		public long mSlot;
		/**
		 * Serial and description joined by "@", used to recognise the same token on a later
		 * rescan.
		 */
		public String refId;
		public String description;
		public String label;
		public String serial;
		/**
		 * Slot flags in the low four bits plus token flags shifted left by four, as built in
		 * addSlotRecord.
		 */
		public int flags;
		/**
		 * Cleared for all records at the start of rescanSlots and set again for each token still
		 * reported.
		 */
		public boolean stillPresent;
		/**
		 * Opened by ensureSession and shared by all operations on the slot; reset to null when a
		 * rescan finds it no longer answers.
		 */
		public Pkcs11Session session0;
		public SlotRecord(int _Module, long _Slot, String _Ref)
		{
			moduleIx = _Module;
			mSlot = _Slot;
			refId = _Ref;
			session0 = null;
			stillPresent = true;
		}
	}

	// class constructor
	// -----------------------------------------------------------------------
	public KeyStorePKCS11(String PkcsLibs) throws KeyStoreException
	{
		// Uses InternationalAlgFactory as the algorithm factory.
		this(PkcsLibs, new InternationalAlgFactory());
	}
	
	// class constructor (libraries are separated by libsSeparator)
	// -----------------------------------------------------------------------
	public KeyStorePKCS11(String PkcsLibs, CryptoAlgorithmFactory cafactory) throws KeyStoreException
	{
		algs = cafactory;

		// For example, "a.so;b.so" gives two entries, which are loaded in order.
		String[] libs = PkcsLibs.split(libsSeparator);
		
		Pkcs11Module[] mods = new Pkcs11Module[libs.length];
		int libsCount = 0;
		
		for (int i = 0; i < libs.length; i++)
		{
			mods[i] = null;
			
			// With several libraries, a failing one is skipped silently. With exactly one, its
			// failure is reported: error code 2 becomes KeyStoreNotFoundException and any other
			// code is wrapped.
			try
			{
				mods[i] = new Pkcs11Module(libs[i]);
				libsCount++;
			}
			catch (PKCS11Exception E)
			{
				if (libs.length == 1)
				{
					if (E.getErrorCode() == 2L)
						throw new KeyStoreNotFoundException();
					throw new KeyStorePkcs11Exception(E);
				}
			}
		}
		
		// Also reached when several libraries were listed and every one of them failed.
		if (libsCount == 0)
			throw new KeyStoreNotFoundException();
		
		// Compacts the loaded modules and keeps their order. If only a and c of "a.so;b.so;c.so"
		// load, p11mods is {a, c} and moduleIx 1 means c.
		p11mods = new Pkcs11Module[libsCount];
		libsCount = 0;
		for (int i = 0; i < mods.length; i++)
		{
			if (mods[i] == null) continue;
			p11mods[libsCount] = mods[i];
			libsCount++;
		}
	}
	
	/**
	 * Registers a token seen during a rescan, matching an existing record by refId so the slot
	 * keeps its index.
	 */
	private void addSlotRecord(int moduleIx, long mSlot, CK_SLOT_INFO slot, CK_TOKEN_INFO token)
	{
		String serial = String.valueOf(token.serialNumber).trim();
		String descr = String.valueOf(slot.slotDescription).trim();
		// For example, serial "0001" and description "Reader 1" give "0001@Reader 1".
		String ref = serial + "@" + descr;
		
		if (slots != null)
		{
			for (int i = 0; i < slots.length; i++)
				if (slots[i].refId.equals(ref))
				{
					// For a known token, the cached session is probed with a state query; a
					// PKCS11Exception drops it so the next ensureSession opens a new one.
					slots[i].stillPresent = true;
					if (slots[i].session0 != null)
					{
						try { slots[i].session0.getSessionState(); } catch (PKCS11Exception E) { slots[i].session0 = null;}
					}
					return;
				}
			
			// Grows the array by one and appends the new record last, so the indices of existing
			// slots never change.
			SlotRecord[] n = new SlotRecord[slots.length + 1];
			System.arraycopy(slots, 0, n, 0, slots.length);
			slots = n;
		}
		else
			slots = new SlotRecord[1];
		
		SlotRecord snew = new SlotRecord(moduleIx, mSlot, ref);
		snew.description = descr;
		snew.serial = serial;
		snew.label = String.valueOf(token.label).trim();
		// For example, slot flags 0x5 and token flags 0x400 give 0x5 + 0x4000 = 0x4005. Only the
		// low four slot flag bits are kept.
		snew.flags = (int)((slot.flags & 0x0F) + (token.flags << 4));
		slots[slots.length-1] = snew;
	}

	// replaces a self-signed certificate with the same key identifier, or adds a new one
	private int changeSuitableCertificate(int slot, byte[] keyId, byte[] certEncoded)
	{
		// Returns 1 only when a new record is appended. If the key identifier is already cached it
		// returns 0, after replacing the self-signed certificate with that identifier, if there is
		// one. With several self-signed matches only the last is replaced.
		boolean hit = false;
		int selfsId = -1;
		for (int i = 0; i < certs.length; i++)
		{
			Certificate c = certs[i].cert;
			if (Arrays.equals(keyId, c.getSubjectKeyIdentifier()))
			{
				hit = true;
				if (c.isSelfSigned())
					selfsId = i;
			}
		}

		if (selfsId >= 0)
		{
			// The replaced record keeps its original slot, and a parse failure leaves it as it
			// was.
			try { certs[selfsId].cert = new Certificate(certEncoded); } catch (CertificateException E) { };
		}

		if (hit)
			return 0;
		
		// When no record has keyId, the parsed certificate is appended and tagged with slot. An
		// unparsable certEncoded returns 0 and leaves certs unchanged.
		try
		{
			Certificate c = new Certificate(certEncoded);
			CertRecord[] n = new CertRecord[certs.length + 1];
			System.arraycopy(certs, 0, n, 0, certs.length);
			certs = n;
			certs[certs.length-1] = new CertRecord(c, slot);
			return 1;
		} catch (CertificateException E) { return 0; }
	}
	
	/**
	 * Builds the cache once by reading CKA_VALUE of every certificate object on every present
	 * token, so it calls ensureSlots first. A slot whose session or search fails, and any object
	 * that does not parse, is skipped, so the cache can be partial without any error.
	 */
	private void ensureCertificates()
	{
		if (certs != null)
			return;
		
		ensureSlots();

		ArrayList<CertRecord> ac = new ArrayList<>();
		for (int i = 0; i < slots.length; i++)
		{
			try
			{
				if (!slots[i].stillPresent)
					continue;
				
				ensureSession(i);
				long[] handles = slots[i].session0.findAllObjects(CKO_CERTIFICATE);

				for (long o : handles)
					try
					{
						byte[] encoded = slots[i].session0.getAttributeValue(o, CKA_VALUE);
						ac.add(new CertRecord(new Certificate(encoded), i));
					}
					catch (DsException E1) { }
			}
			catch (PKCS11Exception E) { }
		}

		// From here certs stays non-null until it is invalidated; certificates found externally
		// are appended to it later.
		certs = ac.toArray(new CertRecord[ac.size()]);
	}
	
	/**
	 * Rejects any slot index outside slots, negative included, with IllegalArgumentException.
	 * stillPresent is not checked here, so a removed token fails at the PKCS#11 call instead.
	 */
	private void ensureSession(int slot) throws PKCS11Exception
	{
		if (slots == null)
			rescanSlots();
		
		if (slot < 0 || slot >= slots.length)
			throw new IllegalArgumentException();
		if (slots[slot].session0 == null)
			slots[slot].session0 = p11mods[slots[slot].moduleIx].newSession(slots[slot].mSlot);
	}
	
	private void ensureSlots()
	{
		if (slots == null)
			rescanSlots();
	}
	
	/**
	 * Searches each directory in the semicolon-separated path for a certificate matching pk and
	 * adds it through changeSuitableCertificate. Every directory is searched, so one key can add
	 * more than one. Empty entries and entries starting with "*" are skipped: "dirA;*x;;dirB"
	 * searches dirA and dirB.
	 */
	private int findExternalCertificates(int slot, String path, byte[] pk)
	{
		int accum = 0;

		boolean noPaths = path == null || path.length() <= 0;
		if (!noPaths)
		{
			String[] paths = path.split(";");
			
			for (String p : paths)
			{
				if (p.startsWith("*"))
					p = null;

				if (p == null || p.length() <= 0)
					continue;
				
				CertstoreDir store = new CertstoreDir(p);
				byte[] cf = store.findCertificate(1, pk);
				if (cf != null)
					accum += changeSuitableCertificate(slot, pk, cf);
			}

		}

		return accum;
	}
	
	/**
	 * Tries the servers in path order and stops at the first whose reply contains a certificate
	 * for pk. Servers that throw IOException, return nothing or have no match are passed over.
	 */
	private int findExternalCertificatesCMP(int slot, UriTransport transport, String path, byte[] pk)
	{
		int accum = 0;
		boolean noPaths = path == null || path.length() <= 0;
		if (!noPaths)
		{
			String[] paths = path.split(";");
			
			for (String p : paths)
			{
				if (p != null && p.length() > 0)
				{
					CertificateFinder cf = null;

					try { cf = DatSlot.RequestCmpServer(transport, p, pk, null, 0); } catch (IOException E) { }
					if (cf != null)
					{
						try 
						{
							byte[] cfa = cf.findCertificate(1, pk);
							// A reply without a match moves on to the next server.
							if (cfa == null)
								continue;

							accum += changeSuitableCertificate(slot, pk, cfa);
							// stop at the first server that returned a certificate
							break;
						} catch (CertificateException E) { }
					}
				}
			}
		}
		
		return accum;
	}
	
	/**
	 * Queries every module's slot list. Tokens no longer reported stay in slots with stillPresent
	 * false. A module or slot that fails is skipped without error.
	 */
	private void rescanSlots()
	{
		if (slots != null)
			for (int i = 0; i < slots.length; i++)
				slots[i].stillPresent = false;

		for (int m = 0; m < p11mods.length; m++)
		{
			try
			{
				long[] aSlots = p11mods[m].getSlotList(true);
				for (long mSlot : aSlots)
				{
					try
					{
						CK_SLOT_INFO si = p11mods[m].getSlotInfo(mSlot);
						CK_TOKEN_INFO ti = p11mods[m].getTokenInfo(mSlot);
						addSlotRecord(m, mSlot, si, ti);
					}
					catch (Exception E) { }
				}
			}
			catch (PKCS11Exception E) { }
		}
		
		// After any rescan slots is non-null, even with no tokens, so callers can loop without
		// null checks.
		if (slots == null)
			slots = new SlotRecord[0];
	}
	
	// -----------------------------------------------------------------------

	@Override
	public void changePassword(int slot, String _OldPassword, String _NewPassword) throws KeyStoreException
	{
		try
		{
			 ensureSession(slot);
			 slots[slot].session0.changePin(_OldPassword, _NewPassword);
		}
		catch (PKCS11Exception E)
		{
			// Codes 0xA0 and 0xA1 both become an invalid password and 0xA4 a locked keystore; any
			// other code is wrapped.
			int c = (int) E.getErrorCode();
			if (c == 0x000000A0)
				throw new KeyStoreInvalidPasswordException();
			if (c == 0x000000A1)
				throw new KeyStoreInvalidPasswordException();
			if (c == 0x000000A4)
				throw new KeyStoreLockedException("", E);

			throw new KeyStorePkcs11Exception(E);
		}
	}
	
	/**
	 * Picks the key class by algorithm OID. Any OID under the DSTU arc matches by prefix, while
	 * the RSA and EC OIDs must match exactly; other OIDs throw DsAlgorithmException. Callers open
	 * the slot's session first, and handle 0 is passed when generating a new key.
	 */
	protected PrivateKey createPrivateKey(int slot, long handle, String Container, boolean ExchangeFlag, String AlgID, int PrivateKeyLength, byte[] AlgParam) throws DsException, PKCS11Exception
	{
		if (AlgID.startsWith("1.2.804.2.1.1.1.1.3.1.1"))
			return new PrivateKeyDstu(this, slot, slots[slot].session0, handle, Container, ExchangeFlag, AlgID, PrivateKeyLength, AlgParam, algs);
		else if (AlgID.equals("1.2.840.113549.1.1.1"))
			return new PrivateKeyRsa(this, slot, slots[slot].session0, handle, Container, ExchangeFlag, AlgID, PrivateKeyLength, AlgParam, algs);
		else if (AlgID.equals("1.2.840.10045.2.1"))
			return new PrivateKeyEcdsa(this, slot, slots[slot].session0, handle, Container, ExchangeFlag, AlgID, PrivateKeyLength, AlgParam, algs);
		else
			throw new DsAlgorithmException(AlgID);
	}
	
	@Override
	public void deleteKeyEntry(int slot, PrivateKey key) throws KeyStoreException 
	{
		try
		{
			key.deleteContainer();
			// The cache is dropped only after a successful delete, so the next read reloads
			// certificates from the token.
			certs = null;
		}
		catch (DsException _DsE)
		{
			// A not-logged-in PKCS#11 cause gets its own exception; anything else is wrapped.
			Throwable cause = _DsE.getCause();
			if (cause instanceof PKCS11Exception)
			{
				long errCode = ((PKCS11Exception)cause).getErrorCode();
				if (errCode == PKCS11Exception.CKR_USER_NOT_LOGGED_IN)
					throw new KeyStoreLoginRequiredException(); 
			}
			throw new KeyStoreException("", _DsE);				
		}
	}

	/**
	 * Names each public key object on the slot by its UTF-8 CKA_LABEL. A key with a missing,
	 * unreadable or empty label, or a label already used, gets "##" plus its handle, which
	 * getKeyIdentifier and getPrivateKey parse back. For example, two keys labelled "sign" with
	 * handles 5 and 9 yield "sign" and "##9".
	 */
	@Override
	public String[] enumLabels(int slot) throws KeyStoreException
	{
		ArrayList<String> aLabels = new ArrayList<>();
		long[] keys;

		try
		{
			ensureSession(slot);
			keys = slots[slot].session0.findAllObjects(CKO_PUBLIC_KEY);
		}
		catch (PKCS11Exception e) { throw new KeyStorePkcs11Exception(e); }
		
		for (long k : keys)
		{
			String label = null;
			try
			{
				byte[] fld = slots[slot].session0.getAttributeValue(k, CKA_LABEL);
				if (fld.length > 0)
					try { label = new String(fld, "UTF8"); } catch (UnsupportedEncodingException _UEE) { throw new IllegalArgumentException(_UEE); }
			}
			catch (PKCS11Exception e1) { }
			if (label == null)
				label = "##" + Long.toString(k);
			if (aLabels.indexOf(label) >= 0)
				label = "##" + Long.toString(k);
			aLabels.add(label);
		}
		
		return aLabels.toArray(new String[aLabels.size()]);
	}

	/**
	 * Returns the indices into slots of tokens currently present, so the result can have gaps:
	 * present flags {true, false, true} give {0, 2}. A rescan also drops the certificate cache.
	 */
	@Override
	public int[] enumSlots(boolean rescan) throws KeyStoreException
	{
		if (rescan)
		{
			rescanSlots();
			certs = null;
		}
		else ensureSlots();
		
		int loc = 0;
		for (int i = 0; i < slots.length; i++) if (slots[i].stillPresent) loc++;
		int[] slotIds = new int[loc];
			
		loc = 0;
		for (int i = 0; i < slots.length; i++)
			if (slots[i].stillPresent)
			{
				slotIds[loc] = i;
				loc++;
			}
		
		return slotIds;
	}

	/**
	 * Maps a PKCS#11 key type to the OID that createPrivateKey dispatches on. An unknown type
	 * throws with the type in hex, for example "CKK 10" for 0x10.
	 */
	protected String extractAlgOid(long alg) throws DsAlgorithmException
	{
		if (alg == 2151809329L /* vendor DSTU 4145 key type */)
			return "1.2.804.2.1.1.1.1.3.1.1";
		if (alg == CKK_RSA)
			return "1.2.840.113549.1.1.1";
		if (alg == CKK_EC)
			return "1.2.840.10045.2.1";
		throw new DsAlgorithmException("CKK " + Long.toHexString(alg));
	}

	/**
	 * For the RSA OID, the length is the byte length of the element Ddec returns, rounded down to
	 * a multiple of four and converted to bits: 257 bytes become 256 and then 2048. Any other OID
	 * gets length 0, with the element found by path "SSdx" as the parameters.
	 */
	protected KeyGenerationParam extractKeyGenerationParams(String keyOid, byte[] publicKeyInfo)
	{
		if (keyOid.equals("1.2.840.113549.1.1.1"))
		{
			// RSA
			byte[] buf = Ddec.TryGetElementBuf(publicKeyInfo, "SsGSI");
			return new KeyGenerationParam((buf.length & ~0x03) * 8, null);
		}
		
		// ECDSA/DSTU
		byte[] ddx = Ddec.TryGetElementBuf(publicKeyInfo, "SSdx");
		if (keyOid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1"))
		{
			// Only for this exact OID, two nested elements of ddx are overwritten in place with
			// what DerGetElementReverse returns, through the pointer and offset from
			// DerGetElementPtr. A DdecException stops the rewrite at the point where it occurred.
			if (Ddec.DerIsElementPresent(ddx, "SSoe0siQ"))
			try
			{
				byte[] bq = Ddec.DerGetElementReverse(ddx, "SSoe0siQ");
				Two<Pointer, Integer> L = Ddec.DerGetElementPtr(ddx, "SSoe0siQ");
				L.first.UpdateData(bq, L.second.intValue());
				byte[] bqiq = Ddec.DerGetElementReverse(ddx, "SSoe0siqiQ");
				Two<Pointer, Integer> L1 = Ddec.DerGetElementPtr(ddx, "SSoe0siqiQ");
				L1.first.UpdateData(bqiq, L1.second.intValue());
			} catch (DdecException E) { };
		}
		return new KeyGenerationParam(0, ddx);
	}

	/**
	 * Turns public key info into the PKCS#11 attribute type and value used to find the matching
	 * public key object on a token: CKA_MODULUS for RSA and CKA_EC_POINT for every other OID.
	 */
	protected KeySearchAttr extractKeySearchAttribute(byte[] publicKeyInfo) throws KeyStoreException
	{
		String algOid = Ddec.TryGetElementOid(publicKeyInfo, "SSD");
		byte[] pk = Ddec.TryGetElementBuf(publicKeyInfo, "SsG");
		if (algOid.equals("1.2.840.113549.1.1.1"))
		{
			pk = Ddec.TryGetElementBuf(pk, "SI");
			if (pk == null)
				throw new KeyStoreNotFoundException();
			
			// Drops one leading zero byte, so a 257-byte value starting 00 C3 becomes 256 bytes
			// starting C3 and is searched without the leading zero.
			if (pk.length > 1 && pk[0] == 0)
			{
				System.arraycopy(pk, 1, pk, 0, pk.length - 1);
				pk = ArrayUtil.resizeOf(pk, pk.length-1);
			}
			
			return new KeySearchAttr(CKA_MODULUS, pk);
		}
			
		if (algOid.equals("1.2.840.10045.2.1"))
		{
			// wrap the point into a DER OCTET STRING
			int countI = (pk.length >> 7) & 0x01;
			byte[] pk0 = new byte[pk.length + 2 + countI];
			System.arraycopy(pk, 0, pk0, 2 + countI, pk.length);
			pk0[0] = 0x04;
			pk0[1] = (byte)(0x81);
			pk0[pk0.length - pk.length - 1] = (byte)(pk.length);
			return new KeySearchAttr(CKA_EC_POINT, pk0);
		}
		
		// Keeps the first two bytes and reverses the rest in place, so a b 1 2 3 becomes a b 3 2
		// 1; the array Ddec returned is changed directly. Any other OID falls through with pk
		// unchanged and used as the EC point.
		if (algOid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1"))
		{
			byte[] pkn = new byte[pk.length - 2];
			System.arraycopy(pk, 2, pkn, 0, pkn.length);
			ArrayUtil.reverse(pkn);
			System.arraycopy(pkn, 0, pk, 2, pkn.length);
		}
			
		return new KeySearchAttr(CKA_EC_POINT, pk);
	}
	
	/**
	 * A negative slot searches every slot, otherwise only that slot; an index past the end throws.
	 * Each key name from enumLabels is turned into its identifier and looked up in the
	 * directories. The result counts certificates newly appended to certs, which is why the cache
	 * is built first.
	 */
	@Override
	public int findAssociatedCertificates(int slot, String path) throws KeyStoreException
	{
		ensureSlots();
		if (slot >= slots.length)
			throw new IllegalArgumentException();
		int accum = 0;
		
		ensureCertificates();
	
		for (int i = 0; i < slots.length; i++)
		{
			if ((slot >= 0) && (slot != i))
				continue;
			
			String[] cns = enumLabels(i);
			for (int j = 0; j < cns.length; j++)
				accum += findExternalCertificates(i, path, getKeyIdentifier(i, cns[j]));
		}

		return accum;
	}
	
	/**
	 * Same walk as findAssociatedCertificates, but each key identifier is requested from CMP
	 * servers.
	 */
	@Override
	public int findAssociatedCertificatesByCMP(int slot, UriTransport transport, String path) throws KeyStoreException
	{
		ensureSlots();
		if (slot >= slots.length)
			throw new IllegalArgumentException();
		int accum = 0;
		
		ensureCertificates();
	
		for (int i = 0; i < slots.length; i++)
		{
			if ((slot >= 0) && (slot != i))
				continue;
			
			String[] cns = enumLabels(i);
			for (int j = 0; j < cns.length; j++)
				accum += findExternalCertificatesCMP(i, transport, path, getKeyIdentifier(i, cns[j]));
		}

		return accum;
	}
	
	@Override
	public int findSlot(String name) throws KeyStoreException
	{
		ensureSlots();
		
		if (name == null || name.length() == 0)
		{
			for (int i = 0; i < slots.length; i++)
				if (slots[i].stillPresent)
					return i;
			throw new KeyStoreNotFoundException();
		}
		
		if (name.charAt(0) == '@')
		{
			for (int i = 0; i < slots.length; i++)
				if (slots[i].stillPresent && slots[i].description.startsWith(name.substring(1)))
					return i;
		}
		else
		{
			for (int i = 0; i < slots.length; i++)
				if (slots[i].stillPresent && slots[i].label.startsWith(name))
					return i;
			for (int i = 0; i < slots.length; i++)
				if (slots[i].stillPresent && slots[i].serial.equals(name))
					return i;
		}
		
		throw new KeyStoreNotFoundException();
	}

	/**
	 * Returns the first present slot where the public key lookup by the certificate's search
	 * attribute returns without a PKCS11Exception; a slot whose session cannot be opened is
	 * skipped.
	 */
	@Override
	public int findSlot(Certificate _Certificate) throws KeyStoreException
	{
		KeySearchAttr target = extractKeySearchAttribute(_Certificate.getPublicKeyInfo());
		
		ensureSlots();
		for (int i = 0; i < slots.length; i++)
		{
			try
			{
				if (!slots[i].stillPresent)
					continue;
				ensureSession(i);
				slots[i].session0.getPublicKeyHandle(null, target.id, target.value);
				return i;
			}
			catch (PKCS11Exception E) { }
			
		}
		throw new KeyStoreNotFoundException();
	}

	/**
	 * Answers from the certificate cache alone, so a key without a cached certificate is not
	 * found; the first matching record in cache order wins.
	 */
	@Override
	public int findSlot(byte[] keyIdent) throws KeyStoreException
	{
		ensureCertificates();
		for (int i = 0; i < certs.length; i++)
			if (certs[i].cert.isMyIdentifier(keyIdent))
				return certs[i].slot;
		
		throw new KeyStoreNotFoundException();
	}

	/**
	 * Passes handle 0 and the caller's container name to createPrivateKey for a new key. Error 49,
	 * annotated as device memory, is reported as out of memory, and not-logged-in as login
	 * required.
	 */
	@Override
	public PrivateKey generatePrivateKey(int slot, String containerName, boolean signAndEncrypt, String keyAlgorithmOid, int keySize, byte[] keyParameters) throws KeyStoreException
	{
		try
		{
			ensureSession(slot);
			return createPrivateKey(slot, 0L, containerName, signAndEncrypt, keyAlgorithmOid, keySize, keyParameters);
		}
		catch (PKCS11Exception E)
		{
			if (E.getErrorCode() == PKCS11Exception.CKR_USER_NOT_LOGGED_IN)
				throw new KeyStoreLoginRequiredException();
			if (E.getErrorCode() == 49L /* CKR_DEVICE_MEMORY */)
				throw new KeyStoreNoMemoryException();
			throw new KeyStorePkcs11Exception(E);
		} catch (DsException _DsE) { throw new KeyStoreException("", _DsE); }
	}
	
	/**
	 * Copies algorithm, size and parameters from an existing certificate. signAndEncrypt is set
	 * when ku has any bit of 0x38, the same mask getCertificates applies for NeedingKeyFlags bit
	 * 2.
	 */
	@Override
	public PrivateKey generatePrivateKeyByTemplate(int slot, String containerName, Certificate certificate) throws KeyStoreException 
	{
		boolean signAndEncrypt = (certificate.getKu() & 0x38) != 0;
		String keyOid = certificate.getPublicKeyAlgOid();
		KeyGenerationParam kgp = extractKeyGenerationParams(keyOid, certificate.getPublicKeyInfo());
		return generatePrivateKey(slot, containerName, signAndEncrypt, keyOid, kgp.keyLength, kgp.algParam);
	}

	/**
	 * Returns the cached certificate whose getPublicKey bytes equal the element Ddec extracts with
	 * "SsG" from the key's public key info, or null if there is none. The search is limited to one
	 * slot unless slot is negative.
	 */
	@Override
	public Certificate getCertificate(int slot, PrivateKey _PrivateKey) throws KeyStoreException
	{
		// This also builds slots, so the bound check below sees a non-null array.
		ensureCertificates();
		if (slot >= slots.length)
			throw new IllegalArgumentException();
		byte[] pk;
		
		try { pk = _PrivateKey.getPublicKeyInfo(); }
		catch (DsException _DsE)
		{
			throw new KeyStoreException("", _DsE);
		}
		
		pk = Ddec.TryGetElementBuf(pk, "SsG");

		for (int i = 0; i < certs.length; i++)
		{
			if ((slot >= 0) && (slot != certs[i].slot))
				continue;
			
			try
			{
				byte[] certKey = certs[i].cert.getPublicKey();
				if (certKey == null || pk == null || certKey.length != pk.length)
					continue;
				int flag = 0;
				// ORs the XOR of every byte pair over the whole length, so flag ends at 0 only
				// when all bytes are equal.
				for (int j = 0; j < certKey.length; j++)
					flag |= (certKey[j] ^ pk[j]);
				if (flag == 0)
					return certs[i].cert;
			}
			catch (CertificateException E) { }
		}
		
		return null;
	}

	/**
	 * Follows issuers through the cached certificates, taking the first one that signed the
	 * current certificate. It stops when no signer is found, a self-signed one is reached, or 16
	 * are collected. The result excludes startCertificate: leaf to intermediate to root gives
	 * {intermediate, root}, and a self-signed start gives an empty array.
	 */
	@Override
	public Certificate[] getCertificateChain(Certificate startCertificate) throws KeyStoreException
	{
		ensureCertificates();
		
		if (startCertificate.isSelfSigned())
			return new Certificate[0];

		ArrayList<Certificate> collected = new ArrayList<Certificate>();
		Certificate last = startCertificate;
		boolean found;
		do
		{
			found = false;
			
			for (int i = 0; i < certs.length; i++)
			{
				if (certs[i].cert.isSignerOf(last))
				{
					collected.add(certs[i].cert);
					last = certs[i].cert;
					found = true;
					break;
				}
			}
		} while (found && !last.isSelfSigned() && collected.size() < 16);
		
		return collected.toArray(new Certificate[collected.size()]);
	}

	/**
	 * Filters cached certificates by slot (negative means all), key usage, algorithm OID prefix
	 * and, optionally, a public key on the token. NeedingKeyFlags bits 4, 1 and 2 each require at
	 * least one ku bit of the masks 0x06, 0xC0 and 0x38, and every set flag must be met. For
	 * example, flags 6 with ku 0x08 pass bit 2 but fail bit 4.
	 */
	@Override
	public Certificate[] getCertificates(int slot, boolean NeedActualPrivateKey, int NeedingKeyFlags, String KeyOidPrefix) throws KeyStoreException
	{
		ensureCertificates();		
		if (slot >= slots.length)
			throw new IllegalArgumentException();
		
		ArrayList<Certificate> list = new ArrayList<Certificate>();
		for (int i = 0; i < certs.length; i++)
		{
			if ((slot >= 0) && (slot != certs[i].slot))
				continue;
			byte ku = certs[i].cert.getKu();
			if ((NeedingKeyFlags & 4) != 0)
				if ((ku & 0x06) == 0)
					continue;
			if ((NeedingKeyFlags & 1) != 0)
				if ((ku & 0xC0) == 0)
					continue;
			if ((NeedingKeyFlags & 2) != 0)
				if ((ku & 0x38) == 0)
					continue;
				
			if (KeyOidPrefix != null)
				if (!certs[i].cert.getPublicKeyAlgOid().startsWith(KeyOidPrefix))
					continue;
			if (NeedActualPrivateKey)
			{
				// The probe looks up the public key object matching the certificate, and the
				// certificate is dropped if that lookup or opening the session throws. Errors from
				// extractKeySearchAttribute are not caught and abort the whole call.
				KeySearchAttr target = extractKeySearchAttribute(certs[i].cert.getPublicKeyInfo());
				try
				{
					ensureSession(certs[i].slot);
					slots[certs[i].slot].session0.getPublicKeyHandle(null, target.id, target.value);
				}
				catch (PKCS11Exception E) { continue; }
			}
			list.add(certs[i].cert);
		}
		return list.toArray(new Certificate[list.size()]);
	}

	/**
	 * Returns CKA_ID of the public key named by label or "##handle". IDs of 32 or more bytes are
	 * returned as stored, as are shorter ones for any key type but the vendor DSTU type. A short
	 * DSTU ID is replaced by the digest of the key's CKA_EC_POINT under OID 1.2.804.2.1.1.1.1.2.1.
	 * Any PKCS#11 failure yields null rather than an exception.
	 */
	@Override
	public byte[] getKeyIdentifier(int slot, String containerName)
	{
		try
		{
			ensureSession(slot);

			long hPubKey;
			if (containerName.startsWith("##"))
				hPubKey = Long.parseLong(containerName.substring(2));
			else hPubKey = slots[slot].session0.getPublicKeyHandle(containerName, 0L, null);
			byte[] ident = slots[slot].session0.getAttributeValue(hPubKey, CKA_ID);
			
			if (ident.length >= 32)
				return ident;
			
			long keyType = slots[slot].session0.getAttribute(hPubKey, CKA_KEY_TYPE).getLong();
			if (keyType != 2151809329L)
				return ident;
			
			// short DSTU key identifier: use the hash of the public point instead
			byte[] ec = slots[slot].session0.getAttributeValue(hPubKey, CKA_EC_POINT);
			MessageDigestAlg engine = algs.getDigestAlg("1.2.804.2.1.1.1.1.2.1", null, null);
			engine.update(ec);
			return engine.getDigest();
		}
		catch (PKCS11Exception _PkcsE) { }
		
		return null;
	}

	/**
	 * Resolves the public key by label or handle and then its paired private key. The algorithm
	 * comes from the private key's CKA_KEY_TYPE, and every failure is reported as not found.
	 */
	@Override
	public PrivateKey getPrivateKey(int slot, String containerName) throws KeyStoreException
	{
		try
		{
			ensureSession(slot);
			long hPubKey;
			if (containerName.startsWith("##"))
				hPubKey = Long.parseLong(containerName.substring(2));
			else hPubKey = slots[slot].session0.getPublicKeyHandle(containerName, 0L, null);
			// The private key paired with the public key. Existing keys pass length -1 and no
			// parameters.
			long hPrivKey = slots[slot].session0.getBindedObjectHandle(hPubKey, CKO_PRIVATE_KEY);
			return createPrivateKey(slot, hPrivKey, null, false, 
				extractAlgOid(slots[slot].session0.getAttribute(hPrivKey, CKA_KEY_TYPE).getLong()), -1, null);
		}
		catch (PKCS11Exception _PkcsE) { throw new KeyStoreNotFoundException("", _PkcsE); }
		catch (DsException _DsE) { throw new KeyStoreNotFoundException("", _DsE); }
	}

	/**
	 * Finds the public key by the certificate's search attribute and takes the algorithm OID from
	 * the certificate rather than from the token.
	 */
	@Override
	public PrivateKey getPrivateKey(int slot, Certificate cert) throws KeyStoreException
	{
		KeySearchAttr target = extractKeySearchAttribute(cert.getPublicKeyInfo());
		
		try
		{
			ensureSession(slot);
			long hPubKey = slots[slot].session0.getPublicKeyHandle(null, target.id, target.value);
			long hPrivKey = slots[slot].session0.getBindedObjectHandle(hPubKey, CKO_PRIVATE_KEY);
			return createPrivateKey(slot, hPrivKey, null, false, cert.getPublicKeyAlgOid(), -1, null);
		}
		catch (PKCS11Exception _PkcsE) { throw new KeyStoreNotFoundException("", _PkcsE); }
		catch (DsException _DsE) { throw new KeyStoreNotFoundException("", _DsE); }
	}

	/**
	 * Only records of exactly this slot are considered, so a negative slot finds nothing. The
	 * first certificate that claims the identifier is used for the lookup.
	 */
	@Override
	public PrivateKey getPrivateKey(int slot, byte[] ident) throws KeyStoreException
	{
		Certificate cert = null;
		ensureCertificates();

		// find only one key
		for (int i = 0; i < certs.length; i++)
			if (certs[i].slot == slot && certs[i].cert.isMyIdentifier(ident))
			{
				cert = certs[i].cert;
				break;
			}
		if (cert == null)
			throw new KeyStoreNotFoundException();
		
		return getPrivateKey(slot, cert);
	}

	/**
	 * Description, label and serial come from the stored record. The flags are rebuilt from fresh
	 * token flags over the stored slot bits, and any PKCS#11 failure is wrapped.
	 */
	@Override
	public SlotInfo getSlotInfo(int slot) throws KeyStoreException
	{
		ensureSlots();
		
		if (slot < 0 || slot >= slots.length)
			throw new IllegalArgumentException();
		
		SlotInfo result = new SlotInfo();
		result.description = slots[slot].description;
		result.label = slots[slot].label;
		result.serial = slots[slot].serial;
		try
		{
			CK_TOKEN_INFO info = p11mods[slots[slot].moduleIx].getTokenInfo(slots[slot].mSlot);
			result.flags = (int)((slots[slot].flags & 0x0F) + (info.flags << 4));
			result.minPasswordLength = (int)info.ulMinPinLen;
			result.maxPasswordLength = (int)info.ulMaxPinLen;
		} catch (PKCS11Exception E) { throw new KeyStorePkcs11Exception(E); }
		
		// CKF_HW_SLOT is a slot flag, so it is tested in the low four bits without shifting.
		result.hardware = (result.flags & CKF_HW_SLOT) != 0;
		// The token flag 0x100 lands at 0x1000 after the four-bit shift in the flag packing.
		result.pinpad = (result.flags & 0x00001000 /* CKF_PROTECTED_AUTHENTICATION_PATH */ ) != 0;
		
		return result;
	}

	/**
	 * Returns the same session object the store keeps using, opening it first if needed.
	 */
	public Pkcs11Session getSlotSession(int slot) throws PKCS11Exception
	{
		ensureSession(slot);
		return slots[slot].session0;
	}
	
	@Override
	public boolean isLoggedIn(int slot) throws KeyStoreException
	{
		try
		{
			ensureSession(slot);
			long state = slots[slot].session0.getSessionState();
			// Any session state with bit 0 set counts as logged in; in PKCS#11 numbering these are
			// the user-function states 1 and 3.
			return (state & 0x01L) != 0;
		}
		catch (PKCS11Exception E) { throw new KeyStorePkcs11Exception(E); }
	}

	@Override
	public void login(int slot, String _Password) throws KeyStoreException
	{
		try
		{
			 ensureSession(slot);
			 slots[slot].session0.login(_Password);
		}
		catch (PKCS11Exception E)
		{
			// Uses the same error mapping as changePassword.
			int c = (int) E.getErrorCode();
			if (c == 0x000000A0)
				throw new KeyStoreInvalidPasswordException();
			if (c == 0x000000A1)
				throw new KeyStoreInvalidPasswordException();
			if (c == 0x000000A4)
				throw new KeyStoreLockedException("", E);

			throw new KeyStorePkcs11Exception(E);
		}
	}

	@Override
	public void logout(int slot) throws KeyStoreException
	{
		try
		{
			 ensureSession(slot);
			 // The session stays open after logout and is reused by later calls.
			 slots[slot].session0.logout();
		}
		catch (PKCS11Exception E) { throw new KeyStorePkcs11Exception(E); }
	}

	/**
	 * Replaces the certificates bound to a key with one new token object, or only removes them
	 * when certificate is null. The key is found from the certificate's public key info when one
	 * is given, otherwise from the private key's.
	 */
	@Override
	public void setCertificate(int slot, PrivateKey privateKey, Certificate certificate) throws KeyStoreException
	{
		try { ensureSession(slot); } catch (PKCS11Exception _PkcsE) { throw new KeyStorePkcs11Exception(_PkcsE); }
		Pkcs11Session session = slots[slot].session0;
		
		// Find key/certificate pair
		long hPubKey, hCert;
		byte[] bKeyId;
		try
		{
			KeySearchAttr target = extractKeySearchAttribute(certificate != null ? certificate.getPublicKeyInfo() : privateKey.getPublicKeyInfo());
			hPubKey = session.getPublicKeyHandle(null, target.id, target.value);
			
			bKeyId = session.getAttributeValue(hPubKey, CKA_ID);
		}
		catch (PKCS11Exception _PkcsE) { throw new KeyStoreNotFoundException("", _PkcsE); }
		catch (DsException _DsE) { throw new KeyStoreNotFoundException("", _DsE); }
		// The cache is dropped before any change, so it is reloaded even if a later step fails.
		certs = null;
		
		// Remove up to 10 certificates bound to the key
		int loops = 0;
		// Each pass removes one certificate bound to the key. The loop ends after 10 removals or
		// at the first failed lookup or destroy, which counts as none left unless it is
		// not-logged-in.
		while (loops < 10)
		{
			try 
			{ 
				hCert = session.getBindedObjectHandle(hPubKey, CKO_CERTIFICATE); 
				session.destroyObject(hCert);
			} 
			catch (PKCS11Exception _PkcsE) 
			{
				if (_PkcsE.getErrorCode() == PKCS11Exception.CKR_USER_NOT_LOGGED_IN)
					throw new KeyStoreLoginRequiredException(); 
				break;
			}
			loops++;
		}
		
		if (certificate == null) // correct stop
			return;
		
		// Add certificate 
		CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
			new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
			new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509),
			new CK_ATTRIBUTE(CKA_TOKEN, true),
			new CK_ATTRIBUTE(CKA_ID, bKeyId),
			new CK_ATTRIBUTE(CKA_VALUE, certificate.getEncoded()),
			new CK_ATTRIBUTE(CKA_SUBJECT, certificate.getSubjectDN())
		};

		// The new object is a persistent X.509 certificate that shares CKA_ID with the public key.
		// Memory and login errors are mapped the same way as in generatePrivateKey.
		try { session.createObject(attrs); } 
		catch (PKCS11Exception _PkcsE) 
		{
			if (_PkcsE.getErrorCode() == PKCS11Exception.CKR_USER_NOT_LOGGED_IN)
				throw new KeyStoreLoginRequiredException(); 
			if (_PkcsE.getErrorCode() == 49L /* CKR_DEVICE_MEMORY */)
				throw new KeyStoreNoMemoryException();
			throw new KeyStorePkcs11Exception(_PkcsE);
		}
	}

	@Override
	public void setCertificateChain(int slot, PrivateKey key, Certificate[] certificates) throws KeyStoreException 
	{
		// Only the first certificate is stored; a null or empty array removes the key's
		// certificates.
		setCertificate(slot, key, (certificates == null || certificates.length <= 0) ? null : certificates[0]);
	}

	@Override
	public void storeAssociatedCertificates(int slot, String path) throws IOException
	{
		// Writes the DER encoding of each cached certificate into path under a name from
		// makeCachingFilename, overwriting existing files. A negative slot writes them all, and an
		// IOException stops the loop with earlier files already written.
		ensureCertificates();

		if (slot >= slots.length)
			throw new IllegalArgumentException();
		
		for (int i = 0; i < certs.length; i++)
		{
			if ((slot >= 0) && (slot != certs[i].slot))
				continue;
			
			Certificate cert = certs[i].cert;
			String fileName = PathUtil.combine(path, CertstoreCms.makeCachingFilename(cert));
			FileOutputStream fos = new FileOutputStream(fileName);
			try { fos.write(cert.getEncoded()); } finally { fos.close(); }
		}
	}

	@Override
	public void updateSlot(int slot) throws IOException, KeyStoreException
	{
	}

	protected static class KeyGenerationParam 
	{
		/**
		 * Key size in bits for RSA and 0 otherwise; in that case algParam holds the encoded
		 * parameters.
		 */
		public int keyLength;
		public byte[] algParam;

		public KeyGenerationParam(int keyLength, byte[] algParam) 
		{
			this.keyLength = keyLength;
			this.algParam = algParam;
		}
	}
	
	protected static class KeySearchAttr
	{
		/**
		 * Either CKA_MODULUS or CKA_EC_POINT, with value holding the bytes the public key object
		 * is searched by.
		 */
		public long id;
		public byte[] value;

		public KeySearchAttr(long id, byte[] value) 
		{
			this.id = id;
			this.value = value;
		}
	}
	
	protected static class CertRecord
	{
		/**
		 * A cached certificate and the index into slots of the token it belongs to; an externally
		 * found one is tagged with the slot whose key it matched.
		 */
		public Certificate cert;
		public int slot;
		
		public CertRecord(Certificate cert, int slot)
		{
			this.cert = cert;
			this.slot = slot;
		}
	}
}
