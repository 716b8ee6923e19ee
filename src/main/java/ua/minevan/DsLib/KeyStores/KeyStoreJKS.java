/*
 * Presents one or more Java keystore images as numbered slots behind the KeyStore interface, each
 * slot being a JksSlot built from raw bytes with the shared algorithm factory. Slots are appended
 * in load order and a slot's number is its array position; slots read from files keep their path
 * so updateSlot can rewrite them. Searches by description, certificate or certificate id scan
 * slots in order and return the first match. Private keys are fetched by resolving an entry index
 * inside one slot, then turning that entry's PKCS#8 bytes into a signer through the factory, and a
 * slot that yields no key bytes is reported as needing login.
 */
package ua.minevan.DsLib.KeyStores;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidOperationException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;

/** Java keystore
 */
public class KeyStoreJKS extends KeyStore
{
    /**
     * Handed to every JksSlot at creation and used by makeKey to build signers from key bytes.
     */
    private CryptoAlgorithmFactory algs;
    /**
     * Starts empty and only grows through addSlot; nothing removes slots, so a returned slot
     * number stays valid for the life of the object.
     */
    private JksSlot[] slots = new JksSlot[0];

    public KeyStoreJKS(String name, CryptoAlgorithmFactory algs) throws IOException, DsException
    {
        this.algs = algs;

        boolean hasWildcards = name.indexOf('*') >= 0 || name.indexOf('?') >= 0;

        File[] files = new File[] {new File(name)};

        if (hasWildcards)
        {
            String parent = files[0].getParent();
            // A bare name such as "*.jks" has no parent, so the current directory is searched.
            if (parent == null) parent = ".";
            files = new File(parent).listFiles(new KeyStorePKCS12.MsWinFilter(files[0].getName()));
            // listFiles gives null when the directory cannot be listed; the store then ends with
            // no slots rather than failing.
            if (files == null) files = new File[0];
        }
        else if (!files[0].exists())
        {
            // Only a plain name must exist; a pattern that matches nothing is not an error.
            throw new FileNotFoundException(name);
        }

        for (File file : files)
        {
            if (!file.isDirectory())
            {
                byte[] data = KeyStorePKCS12.readAllBytes(file);
                String description = file.getName();
                // The description drops the last extension, e.g. "user.key.jks" becomes
                // "user.key"; pos > 0 keeps a name like ".jks" whole.
                int pos = description.lastIndexOf('.');
                if (pos > 0) description = description.substring(0, pos);

                int n = addSlot(data, description);
                // Only file-backed slots get a path, which is what lets updateSlot write them
                // back.
                slots[n].fileName = file.getPath();
            }
        }
    }

    /**
     * Builds a store with one slot named "default" from null data; the checked exception is
     * rethrown unchecked because this constructor declares none.
     */
    public KeyStoreJKS(CryptoAlgorithmFactory algs)
    {
        this.algs = algs;
        try
        {
            this.addSlot(null, "default");
        }
        catch(DsDataCorruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * One slot named "default" from the given bytes; corrupt data fails the constructor.
     */
    public KeyStoreJKS(byte[] data, CryptoAlgorithmFactory algs) throws DsDataCorruptedException
    {
        this.algs = algs;
        this.addSlot(data, "default");
    }

    private void ensureSlot(int n)
    {
        // Unlike getCertificate and getCertificates, callers of this check cannot pass a negative
        // slot to mean all slots.
        if (n < 0 || n >= slots.length) throw new IllegalArgumentException();
    }

    private PrivateKey makeKey(int slot, int keynum) throws KeyStoreException
    {
        // A negative entry index is how the slot lookups report no match.
        if (keynum < 0) throw new KeyStoreNotFoundException();

        byte[] prv = slots[slot].getPkcs8Key(keynum);
        // A null PKCS#8 buffer is taken to mean the slot must be logged in first.
        if (prv == null) throw new KeyStoreLoginRequiredException();
        PrivateKey key = algs.getSignerAlg(prv, null, -1, null);
        if (key == null) throw new KeyStoreException("Key loading error", new DsAlgorithmException());
        return key;
    }

    public int addSlot(byte[] data, String description) throws DsDataCorruptedException
    {
        // The new slot takes the next index; JksSlot is built before the array grows, so a parse
        // failure leaves the store unchanged.
        int res = slots.length;

        JksSlot slot = new JksSlot(data, description, algs);

        JksSlot ns[] = new JksSlot[slots.length+1];
        System.arraycopy(slots, 0, ns, 0, slots.length);
        slots = ns;

        slots[res] = slot;
        return res;
    }

    @Override
    public String[] enumLabels(int slot) throws KeyStoreException
    {
        ensureSlot(slot);
        List<String> labels = new ArrayList<String>();

        for (int ii = 0; ii < slots[slot].getEntriesCount(); ii++)
        {
            // Only entries of type 1 are listed, the same type getCertificates reads certificates
            // from.
            if (slots[slot].getEntryType(ii) == 1) labels.add(slots[slot].getEntryLabel(ii));
        }

        return labels.toArray(new String[labels.size()]);
    }

    @Override
    public int[] enumSlots(boolean flush_cache) throws KeyStoreException
    {
        // Slot numbers are always 0 to length-1, in load order.
        int[] s = new int[slots.length];
        for (int ii = 0; ii < s.length; ii++) s[ii] = ii;
        return s;
    }

    @Override
    public int findSlot(String description) throws KeyStoreException
    {
        // A null or empty description selects slot 0, or fails when there are no slots.
        if (description == null || description.length() == 0)
        {
            if (slots.length <= 0) throw new KeyStoreNotFoundException();
            return 0;
        }

        for (int ii = 0; ii < slots.length; ii++)
        {
            // A leading '@' asks for a case-insensitive prefix match on the rest, e.g. "@user"
            // matches "User.main"; otherwise the whole description must match ignoring case.
            if (description.charAt(0) == '@')
            {
                if (slots[ii].description.toLowerCase().startsWith(description.substring(1).toLowerCase())) return ii;
            }
            else
            {
                if (slots[ii].description.toLowerCase().equals(description.toLowerCase())) return ii;
            }
        }

        throw new KeyStoreNotFoundException();
    }

    @Override
    public int findSlot(Certificate certificate) throws KeyStoreException
    {
        // The subject key identifier is tried across all slots first; if it is absent or matches
        // nothing, the public key info is tried.
        byte[] subjKeyId = certificate.getSubjectKeyIdentifier();
        if (subjKeyId != null)
        {
            for (int ii = 0; ii < slots.length; ii++)
            {
                if (slots[ii].keyByKeyIdentifier(subjKeyId) >= 0) return ii;
            }
        }

        byte[] pki = certificate.getPublicKeyInfo();
        for (int ii = 0; ii < slots.length; ii++)
        {
            if (slots[ii].keyByPublic(pki) >= 0) return ii;
        }

        throw new KeyStoreNotFoundException();
    }

    @Override
    public int findSlot(byte[] certificate_id) throws KeyStoreException
    {
        // A leading 0x04 selects the key-identifier form, read with Ddec; any other id is matched
        // as a whole. An empty array throws ArrayIndexOutOfBoundsException here.
        if (certificate_id[0] != 0x04)
        {
            for (int ii = 0; ii < slots.length; ii++)
            {
                if (slots[ii].keyByCertId(certificate_id) >= 0) return ii;
            }
        }
        else
        {
            byte[] keyIdentifier = Ddec.TryGetElementBuf(certificate_id, "Q");

            if (keyIdentifier != null)
            {
                for (int ii = 0; ii < slots.length; ii++)
                {
                    if (slots[ii].keyByKeyIdentifier(keyIdentifier) >= 0) return ii;
                }
            }
        }

        throw new KeyStoreNotFoundException();
    }

    @Override
    public Certificate getCertificate(int slot, PrivateKey key) throws KeyStoreException
    {
        // Only the upper bound is checked because a negative slot means every slot is searched.
        if (slot >= slots.length) throw new IllegalArgumentException();

        byte[] pk;
        try
        {
            pk = key.getPublicKeyInfo();
        }
        catch(DsException e)
        {
            throw new KeyStoreException("", e);
        }

        Certificate cert = null;

        for (int ii = 0; ii < slots.length; ii++)
        {
            if (slot >= 0 && slot != ii) continue;
            int kn = slots[ii].certByPublic(pk);
            if (kn >= 0)
            {
                try
                {
                    byte[] certbuf = slots[ii].getEntryCertificate(kn, 0);
                    // Missing certificate bytes go down the same path as an unparsable
                    // certificate, moving the search to the next slot.
                    if (certbuf == null) throw new CertificateException(-1);
                    return new Certificate(certbuf);

                }
                catch (CertificateException ex)
                {
                    continue;
                }
            }
        }

        // Still null here, so null is returned when no slot holds a usable certificate.
        return cert;
    }

    @Override
    public Certificate[] getCertificates(int slot, boolean is_ca, int ku, String algorithm) throws KeyStoreException
    {
        if (slot >= slots.length) throw new IllegalArgumentException();

        List<Certificate> certificates = new ArrayList<Certificate>();
        for (int ii = 0; ii < slots.length; ii++)
        {
            if (slot < 0 || slot == ii)
            {
                for (int cc = 0; cc < slots[ii].getEntriesCount(); cc++)
                {
                    if (slots[ii].getEntryType(cc) == 1)
                    {
                        Certificate cert;
                        try
                        {
                            cert = new Certificate(slots[ii].getEntryCertificate(cc, 0));
                        }
                        catch(CertificateException e)
                        {
                            continue;
                        }

                        // Each requested ku bit needs at least one of its group of certificate
                        // flags, and all requested bits must pass; with ku 4, flags 2 passes while
                        // flags 8 is skipped.
                        int flags = cert.getKu();
                        if ((ku & 4) != 0 && ((flags & 6) == 0)) continue;
                        if ((ku & 1) != 0 && ((flags & 192) == 0)) continue;
                        if ((ku & 2) != 0 && ((flags & 56) == 0)) continue;

                        String oid = cert.getPublicKeyAlgOid();

                        // The algorithm is an OID prefix; null accepts any key algorithm.
                        if (algorithm != null && !oid.startsWith(algorithm)) continue;

                        certificates.add(cert);
                    }
                }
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
        catch(DsAlgorithmException e)
        {
            // Encoding failures reach callers as KeyStoreException with the cause attached.
            throw new KeyStoreException("", e);
        }
    }

    @Override
    public byte[] getKeyIdentifier(int slot, String key_label)
    {
        ensureSlot(slot);
        byte[] kid = slots[slot].keyIdByLabel(key_label);
        // A copy is returned so callers cannot alter the identifier held by the slot.
        if (kid != null) kid = kid.clone();
        return kid;
    }

    @Override
    public PrivateKey getPrivateKey(int slot, String key_label) throws KeyStoreException
    {
        ensureSlot(slot);
        // An unknown label gives a negative index, which makeKey reports as not found.
        return makeKey(slot, slots[slot].keyByLabel(key_label));
    }

    @Override
    public PrivateKey getPrivateKey(int slot, Certificate certificate) throws KeyStoreException
    {
        ensureSlot(slot);
        byte[] pk = certificate.getPublicKeyInfo();
        return makeKey(slot, slots[slot].keyByPublic(pk));
    }

    @Override
    public PrivateKey getPrivateKey(int slot, byte[] certificate_id) throws KeyStoreException
    {
        ensureSlot(slot);
        return makeKey(slot, slots[slot].keyByCertId(certificate_id));
    }

    @Override
    public SlotInfo getSlotInfo(int slot) throws KeyStoreException
    {
        ensureSlot(slot);
        SlotInfo info = new SlotInfo();
        info.description = slots[slot].description;
        info.label = "";
        info.serial = "";
        // Base flags 65; a non-empty slot adds 0x4080, giving 0x40C1.
        info.flags = 65;
        if (!slots[slot].empty) info.flags |= 0x4080;
        // These limits are only reported; login passes the password to the slot unchecked here.
        info.minPasswordLength = 8;
        info.maxPasswordLength = 64;
        info.hardware = false;
        info.pinpad = false;

        return info;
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
        // The slot signals a wrong password by returning false, turned into a typed exception.
        if (!slots[slot].login(password)) throw new KeyStoreInvalidPasswordException();
    }

    @Override
    public void logout(int slot) throws KeyStoreException
    {
        ensureSlot(slot);
        slots[slot].logout();
    }

    @Override
    public void updateSlot(int slot) throws KeyStoreException, IOException
    {
        ensureSlot(slot);
        // Slots made from bytes or the no-argument constructor have no file to write back to.
        if (slots[slot].fileName == null) throw new KeyStoreInvalidOperationException("memory slot", new DsInvalidOperationException("memory slot"));
        // Encoded before the file is opened, so a failed encode leaves the file as it was.
        byte[] encoded = getEncoded(slot);
        // Opening the stream truncates the existing file before the new bytes are written.
        FileOutputStream fos = new FileOutputStream(slots[slot].fileName);
        try
        {
            fos.write(encoded);
        }
        finally
        {
            // The stream is closed on every path, including a failed write.
            fos.close();
        }
    }
}
