/*
 * Reads a Java KeyStore (JKS) image held as a byte array and exposes its private-key entries as a
 * flat list of key records. The constructor checks the header and walks every entry. Each
 * private-key entry becomes one record, or two records with the suffixes _s and _e when its first
 * two certificates share a subject DN. Entries are found again on each access by rescanning from
 * the start of the data, with a RefInt cursor passed through the read helpers. Lookups match
 * record certificates by public key, identifier or label, and getPkcs8Key decrypts only with the
 * password cached by a successful login, which logout clears.
 */
package ua.minevan.DsLib.KeyStores;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;

class JksSlot {
    
    /**
     * Supplies the SHA-1 digest that decryptKey uses for both the keystream and the check value.
     */
    private CryptoAlgorithmFactory algs;

    /**
     * One addressable key: entryIx is the JKS entry, keySubIx 0 makes getPkcs8Key return the
     * decrypted key as is while 1 passes it through DatSlot.ParseEncryptionKey, and certSubIx is
     * the position in the entry's chain of this record's certificate.
     */
    protected static class KeystoreJksKey {
        public String label;
        public int entryIx;
        public int keySubIx;
        public int certSubIx;
    }

    /**
     * Built once by the constructor; every public index taken or returned by this class is a
     * position in this list, not a JKS entry number.
     */
    private ArrayList<KeystoreJksKey> keys = new ArrayList<KeystoreJksKey>();

    public String fileName; 
    public String description; 

    /**
     * Private copy of the keystore image; null when the slot is empty.
     */
    private byte[] data; 

    /**
     * Set by a successful login and cleared by logout; getPkcs8Key decrypts nothing while it is
     * null.
     */
    private String cachedPsw;       

    private boolean loggedIn; 

    public boolean modified;

    /**
     * True when the constructor got null data; the slot then has no records and getEncoded throws.
     */
    public boolean empty;

    /**
     * Mutable read cursor: each read helper starts at pos and leaves it just past what it
     * consumed, so callers chain reads on one instance.
     */
    protected static class RefInt 
    {
        int pos;
        public RefInt(int aPos) {
            pos = aPos;
        }
    }

    private static byte[] ArrayExtract(byte[] src, int off, int length) {
        byte[] ret = new byte[length];
        System.arraycopy(src, off, ret, 0, length);
        return ret;
    }

    public JksSlot(byte[] data, String description, CryptoAlgorithmFactory aAlgs)
            throws DsDataCorruptedException {

        algs = aAlgs;
        this.description = description;
        loggedIn = false;
        modified = false;

        empty = data == null;
        if(empty)
            return;

        // Cloned so that later changes to the caller's array cannot affect parsing or getEncoded.
        this.data = data.clone();

        // JKS magic and version 2
        if(readUInt32BE(0) != 0xFEEDFEED || readUInt32BE(4) != 2)
            throw new DsDataCorruptedException();

        // Only type 1 entries (private key with chain) produce records; other entries are skipped
        // here but still counted by getJksEntryCount.
        for (int i = 0; i < getJksEntryCount(); i++)
            if(getJksEntryType(i) == 1)
                if(!isTwoKeyEntry(i))
                {
                    KeystoreJksKey key = new KeystoreJksKey();
                    key.label = getJksEntryLabel(i);
                    key.entryIx = i;
                    key.keySubIx = 0;
                    key.certSubIx = 0;
                    keys.add(key);
                }
                else
                {
                    KeystoreJksKey keyS = new KeystoreJksKey();
                    keyS.label = getJksEntryLabel(i) + "_s";
                    keyS.entryIx = i;
                    keyS.keySubIx = 0;

                    KeystoreJksKey keyE = new KeystoreJksKey();
                    keyE.label = getJksEntryLabel(i) + "_e";
                    keyE.entryIx = i;
                    keyE.keySubIx = 1;

                    // If the second certificate fails to parse, ku stays 0, so the signing record
                    // gets certificate 1 and the encryption record gets certificate 0.
                    int ku = 0;
                    try {
                        Certificate cst = new Certificate(getJksEntryCertificate(i, 1));
                        ku = cst.getKu();
                    } catch (CertificateException e) {}

                    // second certificate has an encryption or key agreement usage
                    if((ku & 0x38) != 0)
                    {
                        keyS.certSubIx = 0;
                        keyE.certSubIx = 1;
                    }
                    else
                    {
                        keyS.certSubIx = 1;
                        keyE.certSubIx = 0;
                    }

                    keys.add(keyS);
                    keys.add(keyE);
                }        
    }

    /**
     * Combines four bytes, most significant first; for example, bytes 00 00 00 02 give 2. Values
     * above 0x7FFFFFFF come back negative, and the magic check still matches because the literal
     * 0xFEEDFEED is the same negative int.
     */
    private int readUInt32BE(int pos) {
        return ((data[pos + 0] & 0xFF) << 24) |
                ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) |
                (data[pos + 3] & 0xFF);
    }

    /**
     * Reads the 4-byte word at the cursor, then moves the cursor 4 bytes on.
     */
    int readInt(RefInt pos) {
        pos.pos += 4;
        return readUInt32BE(pos.pos - 4);
    }

    /**
     * The name is a 2-byte big-endian length followed by UTF-8 bytes; for example, 00 05 then five
     * bytes moves the cursor 7 bytes and returns those five bytes decoded.
     */
    String readName(RefInt pos) {
        int nameLen = (((data[pos.pos] & 0xFF) << 8) + (data[pos.pos + 1] & 0xFF));
        pos.pos += 2;
        pos.pos += nameLen;
        try {
            return new String (data, pos.pos - nameLen, nameLen, "UTF8");
        } catch (UnsupportedEncodingException e) {}

        return "";
    }

    /**
     * Reads a 4-byte length and then that many bytes. The cursor is moved past both before the
     * range check, and a negative length or one above 0x40000 throws DsDataCorruptedException.
     */
    byte[] readDer(RefInt pos) throws DsDataCorruptedException {
        int certLen = readUInt32BE(pos.pos);
        pos.pos += 4;
        pos.pos += certLen;

        if(certLen < 0 || certLen > 0x40000)
            throw new DsDataCorruptedException();
        return ArrayExtract(data, pos.pos - certLen, certLen);
    }

    /**
     * Skips the 8-byte timestamp without decoding it; the returned 0 carries no value.
     */
    int readTime(RefInt pos) {
        pos.pos += 8;
        return 0;
    }

    /**
     * The entry count is the third 4-byte header word, after the magic and the version.
     */
    private int getJksEntryCount() {
        if(empty) return 0;
        return readUInt32BE(8);
    }

    private int getJksEntryType(int entryIx) throws DsDataCorruptedException {
        if(entryIx >= getJksEntryCount())
            return 0;

        return readInt(new RefInt(getJksEntryPosition(entryIx)));
    }

    private String getJksEntryLabel(int entryIx)  throws DsDataCorruptedException  {
        if(entryIx >= getJksEntryCount())
            return null;

        RefInt pos = new RefInt(getJksEntryPosition(entryIx) + 4);
        return readName(pos);
    }

    /**
     * Entries begin at offset 12, after three header words, and reaching entry n means skipping n
     * entries from the start. A type 1 entry is type, name, time, protected key DER, certificate
     * count, then a type name and DER per certificate. A type 2 entry is type, name, time, one
     * type name and DER. Any other type skips only type, name and time.
     */
    private int getJksEntryPosition(int entryIx)  throws DsDataCorruptedException {
        RefInt pos = new RefInt(12);
        int type;

        while(entryIx > 0)
        {
            type = readInt(pos);
            readName(pos);
            readTime(pos);

            if(type == 1)
            {
                readDer(pos);
                int certCnt = readInt(pos);
                for(int i = 0; i < certCnt; i++)
                {
                    readName(pos);
                    readDer(pos);
                }
            }
            else if(type == 2) 
            {
                readName(pos);
                readDer(pos);
            }
            entryIx--;
        }

        return pos.pos;
    }

    /**
     * Returns certificate keySubIx of a type 1 entry's chain, or the single certificate of a type
     * 2 entry whatever keySubIx is. It returns null for an out-of-range index, a missing
     * certificate or any exception during parsing.
     */
    private byte[] getJksEntryCertificate(int entryIx, int keySubIx)
    {
        if(entryIx >= getJksEntryCount())
            return null;

        try {
            RefInt pos = new RefInt(getJksEntryPosition(entryIx));
            int type = readInt(pos);
            readName(pos);
            readTime(pos);
            if(type == 1)
            {
                readDer(pos);
                int certCnt = readInt(pos);
                for(int i = 0; i < certCnt; i++)
                {
                    readName(pos);
                    byte[] cert = readDer(pos);
                    if(i == keySubIx)
                        return cert;
                }
            }
            else if(type == 2) 
            {
                readName(pos);
                return readDer(pos);
            }
        } 
        catch (Exception e) {
        }

        return null;
    }

    /**
     * An entry holds two keys only when it has a second certificate and both certificates parse
     * with byte-equal subject DNs; a parse failure counts as a single-key entry.
     */
    boolean isTwoKeyEntry(int entryIx) throws DsDataCorruptedException  {

        byte[] certD0 = getJksEntryCertificate(entryIx, 0);            

        byte[] certD1 = getJksEntryCertificate(entryIx, 1);
        if(certD1 == null)
            return false;

        try {
            Certificate certL0 = new Certificate(certD0);
            Certificate certL1 = new Certificate(certD1);

            return Arrays.equals(certL0.getSubjectDN(), certL1.getSubjectDN());
        } 
        catch (CertificateException e) {
        }    

        return false;
    }

    /**
     * Returns the plain key, or null for a non-key entry, a wrong password or bad data. The
     * protected element splits into a 20-byte seed, the encrypted body and a trailing 20-byte
     * check, so a 60-byte element yields a 20-byte body. The length must exceed 40 so the body has
     * at least one byte.
     */
    byte[] decryptKey(int entryIx, String psw) {
        MessageDigestAlg alg;

        RefInt pos;
        try {
            pos = new RefInt(getJksEntryPosition(entryIx));
            // SHA-1
            alg = algs.getDigestAlg("1.3.14.3.2.26", null, null);

            int objType = readInt(pos);
            if(objType != 1)
                return null;

            readName(pos);
            readTime(pos);

            byte[] priv = readDer(pos);
            byte[] skInfo = Ddec.TryGetElementBuf(priv, "SsQ"); 
            if(skInfo == null || skInfo.length <= 40)
                return null;

            byte[] psw16 = ArrayUtil.AsBigEndianUnicode(psw);
        
            byte[] initVector = ArrayExtract(skInfo, 0, 20);
            byte[] skEnc = ArrayExtract(skInfo, 20, skInfo.length - 40);
            
            // keystream is a chain of SHA-1 digests over password and previous block
            int start = 0;
            // For a 45-byte body the loop runs three times and XORs 20, 20 and 5 digest bytes.
            // Each digest covers the password and the previous digest, starting from the seed.
            while(start < skEnc.length)
            {
                alg.update(psw16);
                alg.update(initVector);
                initVector = alg.getDigest();
                
                for(int i = 0; i < 20 && start < skEnc.length; i++)
                    skEnc[start++] ^= initVector[i];
            }

            // trailing 20 bytes are the check digest over password and plain key
            alg.update(psw16);
            alg.update(skEnc);
            byte[] digest = alg.getDigest();
            // A mismatch means the password or the data is wrong, so the XOR output is discarded.
            if(!Arrays.equals(digest, ArrayExtract(skInfo, skInfo.length - 20, 20)))
                return null;

            return skEnc;

        } catch (DsDataCorruptedException e) {
        }

        return null;
    }

    /**
     * Returns the first record whose certificate public key equals the converted key, or -1. Any
     * exception, such as from a certificate that will not parse, ends the search with -1.
     */
    public int certByPublic(byte[] publicKey) {
        if(publicKey == null)
            return -1;

        try 
        {
            publicKey = Ddec.TryGetElementBuf(publicKey, "SsG");
            for (int i = 0; i < getEntriesCount(); i++) 
            {
                Certificate cst = new Certificate(getJksEntryCertificate(keys.get(i).entryIx, keys.get(i).certSubIx));
                if(Arrays.equals(publicKey, cst.getPublicKey()))
                    return i;
            }
        } 
        catch (Exception e) {
        }

        return -1;
    }

    /**
     * Runs the same search as certByPublic, including the conversion of the key before comparison.
     */
    public int keyByPublic(byte[] publicKey) {
        try 
        {
            publicKey = Ddec.TryGetElementBuf(publicKey, "SsG");
            for (int i = 0; i < getEntriesCount(); i++) 
            {
                Certificate cst = new Certificate(getJksEntryCertificate(keys.get(i).entryIx, keys.get(i).certSubIx));
                if(Arrays.equals(publicKey, cst.getPublicKey()))
                    return i;
            }
        } 
        catch (Exception e) {
        }

        return -1;
    }

    /**
     * Returns the first record whose certificate accepts certID through isMyIdentifier, or -1 when
     * none does or any step throws.
     */
    public int keyByCertId(byte[] certID) 
    {
        try 
        {
            for (int i = 0; i < getEntriesCount(); i++) 
            {
                Certificate cst = new Certificate(getJksEntryCertificate(keys.get(i).entryIx, keys.get(i).certSubIx));
                if(cst.isMyIdentifier(certID))
                    return i;
            }
        } 
        catch (Exception e) {
        }

        return -1;
    }

    /**
     * Matches on the certificate's subject key identifier, comparing the byte contents.
     */
    public int keyByKeyIdentifier(byte[] keyID) 
    {
        try 
        {
            for (int i = 0; i < getEntriesCount(); i++) 
            {
                Certificate cst = new Certificate(getJksEntryCertificate(keys.get(i).entryIx, keys.get(i).certSubIx));
                if(Arrays.equals(cst.getSubjectKeyIdentifier(), keyID))
                    return i;
            }
        } 
        catch (Exception e) {
        }

        return -1;
    }

    /**
     * Exact, case-sensitive match against record labels, including the _s and _e suffixes;
     * keyLabel must not be null.
     */
    public int keyByLabel(String keyLabel) 
    {
        for (int i = 0; i < getEntriesCount(); i++) 
        {
            if(keyLabel.equals(keys.get(i).label))
                return i;
        }

        return -1;
    }

    /**
     * Returns the subject key identifier of the first record with this label, or null if no label
     * matches or the certificate fails.
     */
    public byte[] keyIdByLabel(String keyLabel) 
    {
        try 
        {
            for (int i = 0; i < getEntriesCount(); i++) 
            {
                if(keyLabel.equals(keys.get(i).label))
                {
                    Certificate cst = new Certificate(getJksEntryCertificate(keys.get(i).entryIx, keys.get(i).certSubIx));
                    return cst.getSubjectKeyIdentifier();
                }
            }
        } 
        catch (Exception e) {
        }

        return null;
    }
    
    /**
     * Returns a copy of the raw slot contents. Application should save this data to storage 
     * and supply it for slot contructor on next login
     * 
     * @throws DsAlgorithmException
     * @throws KeyStoreException 
     */
    public byte[] getEncoded() throws DsAlgorithmException, KeyStoreException {
        if(empty)
            throw new KeyStoreInvalidOperationException("empty slot", null);
        return data.clone();
    }

    /**
     * Returns count of entries in the slot
     */
    public int getEntriesCount() {
        return keys.size();
    }

    /**
     * Only certSubIx 0 is served, because a record exposes just the one certificate its certSubIx
     * selects.
     */
    public byte[] getEntryCertificate(int entryIx, int certSubIx) {
        if(entryIx >= getEntriesCount() || certSubIx > 0)
            return null;

        return getJksEntryCertificate(keys.get(entryIx).entryIx, keys.get(entryIx).certSubIx);
    }
    public String getEntryLabel(int keyIx) {
        if(keyIx >= getEntriesCount())
            return null;
        return keys.get(keyIx).label;
    }

    /**
     * Every record comes from a private-key entry, so any in-range index reports type 1.
     */
    public int getEntryType(int entryIx) {
        if(entryIx >= getEntriesCount())
            return 0;
        return 1;
    }

    public byte[] getPkcs8Key(int keyIx) {
        // Decrypts with the password kept from login (none before login: null). Both records of a
        // two-key entry decrypt the same stored key.
        byte[] skEnc = cachedPsw == null ? null : decryptKey(keys.get(keyIx).entryIx, cachedPsw);
        if(skEnc == null)
            return skEnc;

        // The signing record returns the decrypted bytes unchanged, and the encryption record
        // extracts its key from the same bytes.
        if(keys.get(keyIx).keySubIx == 0)
            return skEnc;

        if(keys.get(keyIx).keySubIx == 1)
            return DatSlot.ParseEncryptionKey(skEnc);
            
        return null;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Opens the slot with the given password
     * 
     * @throws KeyStoreException 
     */
    public boolean login(String pin) throws KeyStoreException {
        if(loggedIn) 
            throw new KeyStoreException("already loggedIn", null);
        
        // An empty slot has no stored key to check, so it accepts only a pin equal to a password
        // already cached.
        if(empty)
        {
            if(cachedPsw != null && cachedPsw.equals(pin))
            {
                loggedIn = true;
                return true;
            }
            return false;
        }
        
        byte[] privKey = null;
        // Each record with keySubIx 0 (one per entry) is tried, and privKey keeps the result of
        // the last one. With no records it stays null and login fails.
        for (int i = 0; i < getEntriesCount(); i++) 
            if(keys.get(i).keySubIx == 0)
                privKey = decryptKey(keys.get(i).entryIx, pin);

        if(privKey == null)
            return false;
            
        // Cached only after decryption succeeds, so getPkcs8Key never runs with a rejected
        // password.
        cachedPsw = pin;

        loggedIn = true;
         return true;
    }

    /**
     * Closes the slot
     */
    public void logout() {
        // Dropping the cached password makes getPkcs8Key return null until the next login.
        cachedPsw = null;
        loggedIn = false;
    }

}
