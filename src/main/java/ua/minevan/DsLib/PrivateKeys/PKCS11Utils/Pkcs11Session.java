/*
 * Wraps one PKCS#11 session handle of a module and forwards key store and key operations to the
 * JDK wrapper on it. The module supplies the wrapper and the library name. Digest, sign and
 * decrypt each run as an init call followed by update or single-shot calls, all on the session's
 * one operation state, so an object that needs its own operations asks newSession. Object searches
 * share the session's single find state and always close it.
 */
package ua.minevan.DsLib.PrivateKeys.PKCS11Utils;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * One session of a module: the calls of the key store and the token keys on that session handle.
 * Object searches give the first match, and none gives CKR_OBJECT_HANDLE_INVALID (0x82).
 */
public class Pkcs11Session {
	Pkcs11Module module;
	PKCS11 p11;
	/**
	 * The session handle that every call passes to the module.
	 */
	long hSession;

	public Pkcs11Session(Pkcs11Module module, long hSession) {
		this.module = module;
		this.p11 = module.getHandle();
		this.hSession = hSession;
	}

	/**
	 * Another session on the same slot, with its own digest and sign state.
	 */
	public Pkcs11Session newSession() throws PKCS11Exception {
		// The slot comes from the session info, so the new session opens on the same token through
		// the module.
		return module.newSession(p11.C_GetSessionInfo(hSession).slotID);
	}

	public void closeSilent() {
		// Close failures are ignored, so cleanup paths never throw.
		try { p11.C_CloseSession(hSession); } catch (PKCS11Exception e) { }
	}

	public long getSessionState() throws PKCS11Exception {
		return p11.C_GetSessionInfo(hSession).state;
	}

	/**
	 * Example: the PIN "é" becomes the two chars 0xC3 and 0xA9, so the module receives the same
	 * bytes whatever the platform charset.
	 */
	public void login(String pin) throws PKCS11Exception {
		// The wrapper passes on the low byte of each char: one char per UTF-8 byte, as changePin sends.
		p11.C_Login(hSession, CKU_USER,
			new String(pin.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1).toCharArray());
	}

	public void logout() throws PKCS11Exception {
		p11.C_Logout(hSession);
	}

	/**
	 * The JDK's wrapper has no C_SetPIN, so it is called in the same module library through JNA;
	 * the library is loaded once per process, so this session handle is valid there.
	 */
	public void changePin(String oldPin, String newPin) throws PKCS11Exception {
		// Both PINs go out as UTF-8 bytes with their lengths, matching what login sends.
		byte[] o = oldPin.getBytes(StandardCharsets.UTF_8), n = newPin.getBytes(StandardCharsets.UTF_8);
		Function f = NativeLibrary.getInstance(module.moduleName).getFunction("C_SetPIN");
		// Arguments follow C_SetPIN's order (session, old PIN and length, new PIN and length),
		// with CK_ULONG values passed as NativeLong.
		long rv = ((NativeLong) f.invoke(NativeLong.class, new Object[] {
			new NativeLong(hSession), o, new NativeLong(o.length), n, new NativeLong(n.length) })).longValue();
		// A non-zero return value is the module's error code and is thrown as it is.
		if (rv != 0)
			throw new PKCS11Exception(rv, null);
	}

	/**
	 * Returns every match; with firstOnly it returns just the first and throws when there is none.
	 */
	private long[] find(CK_ATTRIBUTE[] template, boolean firstOnly) throws PKCS11Exception {
		ArrayList<Long> res = new ArrayList<>();
		p11.C_FindObjectsInit(hSession, template);
		try {
			long[] part;
			do {
				// Batches of 32 are read until an empty one comes back; firstOnly reads one handle
				// and stops.
				part = p11.C_FindObjects(hSession, firstOnly ? 1 : 32);
				for (long h : part)
					res.add(h);
			} while (part.length > 0 && !firstOnly);
		} finally {
			// The search is finalized even on failure, since a session runs one search at a time
			// and the next C_FindObjectsInit would otherwise fail.
			p11.C_FindObjectsFinal(hSession);
		}
		if (firstOnly && res.isEmpty())
			throw new PKCS11Exception(0x82L /* CKR_OBJECT_HANDLE_INVALID */, null);
		return res.stream().mapToLong(Long::longValue).toArray();
	}

	public long[] findAllObjects(long objectClass) throws PKCS11Exception {
		return find(new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_CLASS, objectClass) }, false);
	}

	/**
	 * A key of the class by its label, or, with no label, by the value of one attribute.
	 */
	private long findKey(long objectClass, String label, long attr, byte[] value) throws PKCS11Exception {
		// A label is matched as its UTF-8 bytes; with a null label, attr and value are used
		// instead.
		CK_ATTRIBUTE by = label != null ? new CK_ATTRIBUTE(CKA_LABEL, label.getBytes(StandardCharsets.UTF_8))
				: new CK_ATTRIBUTE(attr, value);
		// Only the first handle is taken; when several objects match, the module decides which one
		// comes first.
		return find(new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_CLASS, objectClass), by }, true)[0];
	}

	public long getPublicKeyHandle(String label, long attr, byte[] value) throws PKCS11Exception {
		return findKey(CKO_PUBLIC_KEY, label, attr, value);
	}

	public long getPrivateKeyHandle(String label, long attr, byte[] value) throws PKCS11Exception {
		return findKey(CKO_PRIVATE_KEY, label, attr, value);
	}

	/**
	 * The object of the given class that has the same CKA_ID as hObject.
	 */
	public long getBindedObjectHandle(long hObject, long objectClass) throws PKCS11Exception {
		// Reads the CKA_ID of hObject, then searches the given class for that value.
		return findKey(objectClass, null, CKA_ID, getAttributeValue(hObject, CKA_ID));
	}

	public void getAttributeValue(long hObject, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		p11.C_GetAttributeValue(hSession, hObject, template);
	}

	public CK_ATTRIBUTE getAttribute(long hObject, long attr) throws PKCS11Exception {
		CK_ATTRIBUTE[] a = { new CK_ATTRIBUTE(attr) };
		p11.C_GetAttributeValue(hSession, hObject, a);
		return a[0];
	}

	/**
	 * The value as bytes; the wrapper hands text attributes (CKA_LABEL) back as one char a byte.
	 */
	public byte[] getAttributeValue(long hObject, long attr) throws PKCS11Exception {
		// Most attributes come back as byte arrays; text ones come as char arrays and are narrowed
		// below.
		Object v = getAttribute(hObject, attr).pValue;
		if (!(v instanceof char[]))
			return (byte[]) v;
		char[] c = (char[]) v;
		byte[] b = new byte[c.length];
		// Each char keeps only its low byte, undoing how the wrapper widened the bytes.
		for (int i = 0; i < c.length; i++)
			b[i] = (byte) c[i];
		return b;
	}

	public void setAttributeValue(long hObject, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		p11.C_SetAttributeValue(hSession, hObject, template);
	}

	public long createObject(CK_ATTRIBUTE[] template) throws PKCS11Exception {
		return p11.C_CreateObject(hSession, template);
	}

	public void destroyObject(long hObject) throws PKCS11Exception {
		p11.C_DestroyObject(hSession, hObject);
	}

	/**
	 * @return {public key, private key}
	 */
	public long[] generateKeyPair(long mechanism, CK_ATTRIBUTE[] publicTemplate, CK_ATTRIBUTE[] privateTemplate) throws PKCS11Exception {
		return p11.C_GenerateKeyPair(hSession, new CK_MECHANISM(mechanism), publicTemplate, privateTemplate);
	}

	/**
	 * Derives a session secret key of the given type whose CKA_VALUE can be read.
	 */
	public long deriveKey(CK_MECHANISM mechanism, long hBaseKey, long keyType) throws PKCS11Exception {
		// A session-only, non-sensitive and extractable key, so the caller can read the derived
		// secret's CKA_VALUE.
		CK_ATTRIBUTE[] template = {
			new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
			new CK_ATTRIBUTE(CKA_KEY_TYPE, keyType),
			new CK_ATTRIBUTE(CKA_TOKEN, false),
			new CK_ATTRIBUTE(CKA_SENSITIVE, false),
			new CK_ATTRIBUTE(CKA_EXTRACTABLE, true)
		};
		return p11.C_DeriveKey(hSession, mechanism, hBaseKey, template);
	}

	private static CK_MECHANISM mechanism(long mechanism, byte[] params) {
		// A null params gives a mechanism without parameters.
		return params == null ? new CK_MECHANISM(mechanism) : new CK_MECHANISM(mechanism, params);
	}

	public void digestInit(long mechanism, byte[] params) throws PKCS11Exception {
		p11.C_DigestInit(hSession, mechanism(mechanism, params));
	}

	public void digestUpdate(byte[] data) throws PKCS11Exception {
		// The leading 0L is the wrapper's direct buffer address; zero makes it use the array.
		p11.C_DigestUpdate(hSession, 0L, data, 0, data.length);
	}

	public byte[] digestFinal() throws PKCS11Exception {
		// The result is read into 64 bytes and trimmed to the length the module reports.
		byte[] buf = new byte[64];
		int len = p11.C_DigestFinal(hSession, buf, 0, buf.length);
		return Arrays.copyOf(buf, len);
	}

	public void signInit(long mechanism, long hKey) throws PKCS11Exception {
		p11.C_SignInit(hSession, new CK_MECHANISM(mechanism), hKey);
	}

	public void signUpdate(byte[] data) throws PKCS11Exception {
		p11.C_SignUpdate(hSession, 0L, data, 0, data.length);
	}

	public byte[] signFinal() throws PKCS11Exception {
		// The 0 leaves the expected signature length to the wrapper.
		return p11.C_SignFinal(hSession, 0);
	}

	public byte[] sign(byte[] data) throws PKCS11Exception {
		return p11.C_Sign(hSession, data);
	}

	public void decryptInit(long mechanism, long hKey, byte[] params) throws PKCS11Exception {
		p11.C_DecryptInit(hSession, mechanism(mechanism, params), hKey);
	}

	public byte[] decrypt(byte[] data) throws PKCS11Exception {
		// The output buffer has the input's size and is trimmed to the length the module returns.
		byte[] buf = new byte[data.length];
		int len = p11.C_Decrypt(hSession, 0L, data, 0, data.length, 0L, buf, 0, buf.length);
		return Arrays.copyOf(buf, len);
	}
}
