package ua.minevan.DsLib.KeyStores;

import java.io.IOException;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Transport.UriTransport;

/**
 * Every operation except the constructor and setSlotProperty throws
 * KeyStoreNotImplementedException. Callers must expect it from any store that does not override
 * the method.
 */
public class KeyStore {
    
    /**
     * Usage values are single bits that can be ORed together. USAGE_ALL is zero, so test it by
     * equality and never with a bitwise AND.
     */
    public static final int USAGE_ALL = 0x00;
    public static final int USAGE_SIGN = 0x01;
    public static final int USAGE_ENCRYPT = 0x02;
    public static final int USAGE_CA = 0x04;
    
    /**
     * The PIN state flags take bits 20 to 22 and SLOTF_NEED_UPDATE takes bit 3, so all four fit in
     * one int without overlap.
     */
    public static final int SLOTF_PIN_COUNT_LOW = 0x100000;
    public static final int SLOTF_PIN_FINAL_TRY = 0x200000; 
    public static final int SLOTF_PIN_LOCKED = 0x400000; 
    public static final int SLOTF_NEED_UPDATE = 0x08; /*** - data was collected, but may be not saved to hard disk ***/
    
    /**
     * Holds no state, so there is nothing to set up.
     */
    public KeyStore() {
    }

    /**
     * Stores new value for the password
     * 
     * @throws KeyStoreException 
     */
    public void changePassword(int slotIx, String oldPassword, String newPassword) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }

    /**
     * Removes specified key from the slot;
     * 
     * @throws KeyStoreException 
     */
    public void deleteKeyEntry(int slotIx, PrivateKey keyHandle) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }

    /**
     * Returns an array of String containing unique keyLabels for each entry in the slot
     * 
     * @throws KeyStoreException
     */
    public String[] enumLabels(int slotIx) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }

    public int[] enumSlots(boolean includeLocked) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }

    /**
     * Tries to guess associated certificates for the key. 
     * 
     * @return Count of found certificates
     * @throws KeyStoreException
     */
    public int findAssociatedCertificates(int slotIx, String keyLabel) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }

    /**
     * Tries to find associated certificates by CMP 
     * 
     * @return Count of found certificates
     * @throws KeyStoreException
     */
    public int findAssociatedCertificatesByCMP(int slotIx, UriTransport ts, String keyLabel) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }
    
    
    /**
     * Finds slot by its label.
     * 
     * @throws KeyStoreException 
     */
    public int findSlot(String slotLabel) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }

    /**
     * With three single-argument overloads, findSlot(null) does not compile; cast the null to
     * choose one.
     */
    public int findSlot(byte[] slotId) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }

    public int findSlot(Certificate slotCert) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }
    
    
    /**
     * Stores key pair into the slot
     * 
     * @throws KeyStoreException 
     */
    public PrivateKey generatePrivateKey(int slotIx, String keyLabel, boolean sign, String keyAlgOid, int keySize, byte[] keyParameters) 
            throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }

    public PrivateKey generatePrivateKeyByTemplate(int slotIx, String keyLabel, Certificate template) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }    
    
    /**
     * Loads the first certificate that associates with the private key
     * 
     * @throws KeyStoreException 
     */
    public Certificate getCertificate(int slotIx, PrivateKey privKey) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }
    
    /**
     * Loads the certificate chain of the given certificate
     * 
     * @throws KeyStoreException 
     */
    public Certificate[] getCertificateChain(Certificate cert) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }
    
    public Certificate [] getCertificates(int slotIx, boolean allCertificates, int usage, String keyLabel)  throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }    
    
    /** Returns encoded slot contents. Application should save this data to storage 
     * and supply it for slot contructor on next login
     * 
     * @throws KeyStoreException 
     */
    public byte[] getEncoded(int slotIx) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }
    
    /**
     * Returns keyIdentifier for key by label.
     * 
     * @throws KeyStoreException 
     */
    public byte[] getKeyIdentifier(int slotIx, String keyLabel) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }
    
    /**
     * Loads the private key that matches given alias 
     * 
     * @throws KeyStoreException 
     */
    public PrivateKey getPrivateKey(int slotIx, String keyAlias) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }

    /**
     * Loads private key associated with the public key of the certificate
     * 
     * @throws KeyStoreException 
     */
    public PrivateKey getPrivateKey(int slotIx, Certificate Cert) throws KeyStoreException {
        // getPrivateKey(slotIx, null) is ambiguous between the String, Certificate and byte[]
        // overloads and needs a cast.
        throw new KeyStoreNotImplementedException();
    }

    /**
     * Loads private key that associated with the key identifier
     * 
     * @throws KeyStoreException 
     */
    public PrivateKey getPrivateKey(int slotIx, byte[] keyIdentifier) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }
    
    /**
     * Gives access to the slot information including: it's description, state, certificates count and connected hardware info
     * 
     * @throws KeyStoreException 
     */
    public SlotInfo getSlotInfo(int slotIx) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }

    /**
     * Returns false instead of throwing, so setting a property here never needs exception
     * handling.
     */
    public boolean setSlotProperty(int slotIx, String name, String ValueText) {
        // property not relevant to this storage;
        return false;
    }

    /**
     * Returns current slot state 
     * 
     * @throws KeyStoreException 
     */
    public boolean isLoggedIn(int slotIx) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }
    
    /**
     * Returns nothing, so a failed login can only be reported by an exception.
     */
    public void login(int slotIx, String password) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }

    public void logout(int slotIx) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }

    public void setCertificate(int slotIx, PrivateKey privKey, Certificate cert) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }
    
    public void setCertificateChain(int slotIx, PrivateKey keyLabel, Certificate []certs) throws KeyStoreException {
        throw new KeyStoreNotImplementedException();
    }  

    /**
     * Stores associated certificates for the key
     * 
     * @throws KeyStoreException
     * @throws IOException 
     */
    public void storeAssociatedCertificates(int slotIx, String keyLabel) throws KeyStoreException, IOException {
        throw new KeyStoreNotImplementedException();
    }
    
    /**
     * Updates active slot to bring its changes (label changes, associations, new keys and certificates etc) 
     * to storage.
     * 
     * @throws KeyStoreException
     * @throws IOException 
     */
    public void updateSlot(int slotIx) throws KeyStoreException, IOException {
        throw new KeyStoreNotImplementedException();
    }
}
