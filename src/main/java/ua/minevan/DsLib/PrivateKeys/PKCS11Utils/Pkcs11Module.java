/*
 * Loads a PKCS#11 library through the JDK's internal PKCS11 wrapper and turns a text selector into
 * the ID of a slot that has a token present. findToken reads the first character of the selector
 * and picks the matching search: an empty selector takes the first slot, '#' takes a slot by
 * index, '@' searches token labels and serial numbers, '?' goes to the key-name search, and '!' or
 * no prefix searches slot descriptions. The slot ID it returns is meant for newSession, which
 * opens a session on it and wraps the session together with this module. Every call goes through
 * pkcs11Handle, so the constructor must have succeeded first.
 */
package ua.minevan.DsLib.PrivateKeys.PKCS11Utils;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.IOException;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

// Slots convered to 'id' with result of C_GetSlotList
public class Pkcs11Module {
	PKCS11 pkcs11Handle;
	String moduleName;
	
	/**
	 * Sentinel that the finders return when nothing matches; findToken never hands it to callers
	 * but throws instead.
	 */
	final int INVALID_SLOT_ID = 826366247;
	
	public Pkcs11Module(String moduleName) throws PKCS11Exception {
		CK_C_INITIALIZE_ARGS initializeArgs = new CK_C_INITIALIZE_ARGS();
		// CKF_OS_LOCKING_OK lets the library use native OS locking, so the handle can be shared
		// across threads.
		initializeArgs.flags = CKF_OS_LOCKING_OK;
		this.moduleName = moduleName;
		
		try {
			pkcs11Handle = PKCS11.getInstance(moduleName, "C_GetFunctionList", initializeArgs, false);
		} catch (IOException e) {
			// A failure to load the library is rethrown as PKCS11Exception with code 2, so callers
			// only ever handle one exception type.
			throw new PKCS11Exception(2L, null);
		}
	}
	
	/**
	 * True only when both arrays are non-null, each holds at least len chars, and their first len
	 * chars are equal; with len 0 any two non-null arrays match.
	 */
	static boolean CompareC(char[] a, char[] b, int len) {
        if ((a == null) || (b == null) || a.length < len || b.length < len) 
        	return false;
        for (int i=0; i < len; i++) {
            if (a[i] != b[i]) 
            	return false;
        }
        return true;
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Prefix match against each slot's blank-padded 32-char description, and the first match wins.
     * For example, "Reader" is padded to 32 chars but only its first 6 chars are compared. A
     * selector longer than 32 chars is cut to its first 32. Slots whose info query fails are
     * skipped.
     */
    long findByDescription(long[] slots, String findTokenSubstring) {
        int ourDescrLen = findTokenSubstring.length();
        if (ourDescrLen > 32) ourDescrLen = 32;
        // Padding to 32 chars keeps the getChars(0, 32) call below from throwing on short input.
        for (int i = findTokenSubstring.length(); i < 32; i++)
            findTokenSubstring += " ";
        char[] foundDescription = new char[32];
        findTokenSubstring.getChars(0, 32, foundDescription, 0);
        CK_SLOT_INFO slotInfo;
        for (long i : slots) {
            try {
                slotInfo = pkcs11Handle.C_GetSlotInfo(i);
            } catch (PKCS11Exception ignore) {
                continue;
            }
            if (CompareC(slotInfo.slotDescription, foundDescription, ourDescrLen))
                return i;
        }
        return INVALID_SLOT_ID;
    }

    long findByKeyName(long[] slots, String findTokenSubstring) {
		return INVALID_SLOT_ID;
    }

    long findByLabel(long[] slots, String findTokenSubstring) {
        int ourDescrLen = findTokenSubstring.length();
        if (ourDescrLen > 32) ourDescrLen = 32;
        for (int i = findTokenSubstring.length(); i < 32; i++)
            findTokenSubstring += " ";
        char[] foundDescription = new char[32];
        findTokenSubstring.getChars(0, 32, foundDescription, 0);
        CK_TOKEN_INFO tokenInfo;
        for (long i : slots) {
            try {
                tokenInfo = pkcs11Handle.C_GetTokenInfo(i);
            } catch (PKCS11Exception ignore) { //not correct token # and etc.
                continue;
            }
            if (CompareC(tokenInfo.label, foundDescription, ourDescrLen))
                return i;
            if (CompareC(tokenInfo.serialNumber, foundDescription, 16)) // serial number is compared over its 16 chars
                return i;
        }
        return INVALID_SLOT_ID;
    }

    public long findToken(String findTokenSubstring) throws PKCS11Exception {
        if (pkcs11Handle == null)
            throw new PKCS11Exception(1L, null);
        // Only slots with a token inserted are counted, so '#' indexes and the empty-selector
        // default refer to this filtered list.
        long[] slots = getSlotList(true);
        
        long res;
        if ((findTokenSubstring == null) || findTokenSubstring.isEmpty()) {
            res = slots.length > 0 ? slots[0] : INVALID_SLOT_ID;
        } else if (findTokenSubstring.charAt(0) == '#') {
            // Only one digit is read. For example, "#2" gives slots[2], "#12" reads just '1', and
            // "#a" gives 49, which is in range only when there are 50 or more slots.
            int slotNum = findTokenSubstring.length() > 1 ? findTokenSubstring.charAt(1) - '0' : -1;
            res = slotNum >= 0 && slotNum < slots.length ? slots[slotNum] : INVALID_SLOT_ID;
        } else {
            if (findTokenSubstring.charAt(0) == '@') {
                res = findByLabel(slots, findTokenSubstring.substring(1)); // 1 == skip @char in StringStart
            } else
            if (findTokenSubstring.charAt(0) == '?') {
                res = findByKeyName(slots, findTokenSubstring.substring(1)); // 1 == skip ? char in StringStart
            } else {
            	if(findTokenSubstring.charAt(0) == '!') {
            		res = findByDescription(slots, findTokenSubstring.substring(1));
            	} else {
            		res = findByDescription(slots, findTokenSubstring);
            	}
            }            
        }
        if (res == INVALID_SLOT_ID) {
            throw new PKCS11Exception(3L, null);
        }

        return res;
    }
	
	public PKCS11 getHandle() {
		return pkcs11Handle;
	}
	
	public CK_SLOT_INFO getSlotInfo(long slotID) throws PKCS11Exception{		
		return pkcs11Handle.C_GetSlotInfo(slotID);
	}
	
	public long[] getSlotList(boolean onlyInserted) throws PKCS11Exception{
		return pkcs11Handle.C_GetSlotList(onlyInserted);
	}

	public CK_TOKEN_INFO getTokenInfo(long slotID) throws PKCS11Exception {
		return pkcs11Handle.C_GetTokenInfo(slotID);
	}

    /**
     * Opens a read-write session with CKF_SERIAL_SESSION and no notification callback; slotOnToken
     * should be a slot ID such as one from findToken.
     */
    public Pkcs11Session newSession(long slotOnToken) throws PKCS11Exception {
        long newSessionHandle = pkcs11Handle.C_OpenSession(slotOnToken, CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
        return new Pkcs11Session(this, newSessionHandle);
    }

}
