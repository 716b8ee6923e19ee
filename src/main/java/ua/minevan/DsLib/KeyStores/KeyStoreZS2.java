/*
 * Keeps an array of Zs2Slot objects, each built from one container's bytes (or none) plus a
 * description, and answers every slot-indexed request by delegating to those slots. addSlot grows
 * the array by one, so a slot id is its array index and never shifts once handed out. Key lookups
 * by certificate, key identifier, hint or label first find a key index inside a slot; makeKey then
 * asks that slot for the encoded key and has the algorithm factory build a PrivateKey from it.
 * Slots loaded from files remember their path so updateSlot can write the re-encoded container
 * back; slots built from bytes or null have no path and cannot be written.
 */
package ua.minevan.DsLib.KeyStores;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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

public class KeyStoreZS2 extends KeyStore
{

	/**
	 * Indexed by slot id. addSlot replaces it with a one-longer copy, so ids returned earlier stay
	 * valid.
	 */
	private Zs2Slot[] slots;
	/**
	 * Passed to each new Zs2Slot and used by makeKey to turn encoded key bytes into a signer key.
	 */
	private CryptoAlgorithmFactory algs;

        public KeyStoreZS2(String ksaddr, CryptoAlgorithmFactory algs) throws IOException, DsException {
            this.slots = new Zs2Slot[0];
            this.algs = algs;
            File[] ff;
            // A path without '*' or '?' names one file, which must exist; otherwise the name part
            // is a pattern matched inside its parent directory.
            if (ksaddr.indexOf('*') < 0 && ksaddr.indexOf('?') < 0) {
                ff = new File[]{new File(ksaddr)};
                if (!ff[0].exists()) throw new FileNotFoundException(ksaddr);
            }
            else {
                File fl = new File(ksaddr);
                String parent = fl.getParent();
                // A bare pattern such as "*.zs2" has no parent, so the current directory is
                // searched.
                File dir = new File(parent!=null ? parent : ".");
                ff = dir.listFiles(new KeyStorePKCS12.MsWinFilter(fl.getName()));
                // listFiles gives null when the directory cannot be listed, which leaves the store
                // with no slots instead of failing.
                if (ff == null) ff = new File[0];
            }
            for (File f: ff) {
                // Directories matching the pattern are skipped, so each slot comes from a regular
                // file.
                if (f.isDirectory()) continue;
                byte[] data = KeyStorePKCS12.readAllBytes(f);
                String name = f.getName();
                // The description is the file name without its last extension, e.g. "key-6.zs2"
                // gives "key-6"; ix > 0 keeps a name such as ".zs2" whole.
                int ix = name.lastIndexOf('.');
                if (ix > 0) name = name.substring(0, ix);
                int slotId = this.addSlot(data, name);
                // Only file-backed slots get a fileName, which is what updateSlot needs to save
                // them.
                this.slots[slotId].fileName = f.getPath();
            }
        }

	/**
	 * Builds a store with one slot, "default", created from null data. The checked corruption
	 * exception is rethrown unchecked so this constructor declares none.
	 */
	public KeyStoreZS2(CryptoAlgorithmFactory a) {
            this.slots = new Zs2Slot[0];
            algs = a;
            try {
                addSlot(null, "default");
            } catch (DsDataCorruptedException me) { throw new RuntimeException(me); }
	}

	/**
	 * The single slot has no fileName, so it can be read and encoded but updateSlot rejects it.
	 */
	public KeyStoreZS2(byte[] data, CryptoAlgorithmFactory a) throws DsDataCorruptedException {
            this.slots = new Zs2Slot[0];
            algs = a;
            addSlot(data, "default");
	}

        /**
         * Accepts only 0..slots.length-1. Unlike the search methods, a negative id is rejected
         * here rather than read as "all slots".
         */
        private void ensureSlot(int slotId) {
            if (slotId < 0 || slotId >= slots.length) throw new IllegalArgumentException();
        }

        public static CertstoreCms getCertificateChainCMP(UriTransport transport, String uri, byte[] keyId, boolean requestChain) throws IOException {
            // Operation code 2 is used when the whole chain is requested and 1 otherwise; the
            // request itself is made by DatSlot.RequestCmpServer.
            int op = requestChain ? 2 : 1;
            return DatSlot.RequestCmpServer(transport, uri, keyId, null, op);
        }

	/*
	 * Parameters:
	 * data - may be null
	 * return: slotId
	 */
        public int addSlot(byte[] data, String description) throws DsDataCorruptedException {
            // The new id is the old length, e.g. a store with two slots returns 2. The slot is
            // constructed before the array is replaced, so a corruption exception leaves the store
            // unchanged.
            int slotId = slots.length;
            Zs2Slot slot = new Zs2Slot(data, description, algs);
            Zs2Slot[] zss = new Zs2Slot[slots.length + 1];
            System.arraycopy(slots, 0, zss, 0, slots.length);
            slots = zss;
            slots[slotId] = slot;
            return slotId;
        }

        @Override
        public void changePassword(int slotid, String oPin, String nPin) throws KeyStoreException {
            ensureSlot(slotid);
            try {
                // A false result from the slot becomes an invalid-password error; algorithm
                // failures are wrapped with an empty message.
                if (!slots[slotid].changePassword(oPin, nPin)) throw new KeyStoreInvalidPasswordException();
            } catch (DsAlgorithmException me) { throw new KeyStoreException("", me); }
        }

        @Override
        public String[] enumLabels(int slotId) throws KeyStoreException {
            ensureSlot(slotId);
            ArrayList<String> labelList = new ArrayList<String>();
            // Labels come out in bag order, so position i of the result belongs to bag i.
            for (int i = 0; i < slots[slotId].bagsLength; i++) {
                labelList.add(slots[slotId].getBagLabel(i));
            }
            return labelList.toArray(new String[labelList.size()]);
        }

        @Override
        public int[] enumSlots(boolean noEmpty) throws KeyStoreException {
            // Every existing id is returned in order, e.g. three slots give {0, 1, 2}.
            int[] v = new int[slots.length];
            for (int i = 0; i < v.length; i++) v[i] = i;
            return v;
        }

        @Override
        public int findAssociatedCertificates(int slotId, String uris) {
            // A negative slotId searches every slot; the result is the total count found across
            // the searched slots.
            if (slotId >= slots.length) throw new IllegalArgumentException();
            int found = 0;
            for (int i = 0; i < slots.length; i++) {
                if (slotId < 0 || slotId == i) {
                    found += slots[i].findExternalCertificates(uris);
                }
            }
            return found;
        }

        @Override
        public int findAssociatedCertificatesByCMP(int slotId, UriTransport transport, String uris) {
            // Same slot selection as findAssociatedCertificates, but each slot fetches
            // certificates through the given transport.
            if (slotId >= slots.length) throw new IllegalArgumentException();
            int found = 0;
            for (int i = 0; i < slots.length; i++) {
                if (slotId < 0 || slotId == i) {
                    found += slots[i].findExternalCertificatesCMP(transport, uris);
                }
            }
            return found;
        }

        @Override
        public int findSlot(String qualifier) throws KeyStoreException {
            // With no qualifier the first slot is chosen, provided at least one exists.
            if (qualifier == null || qualifier.length() == 0) {
                if (slots.length <= 0) throw new KeyStoreNotFoundException();
                return 0;
            }
            for (int i = 0; i < slots.length; i++) {
                // A leading '@' asks for a case-insensitive prefix match, e.g. "@key" matches
                // "Key-6"; otherwise the whole description must match ignoring case. The first
                // matching slot wins.
                if (qualifier.charAt(0) == '@') {
                    if (slots[i].description.toLowerCase().startsWith(qualifier.substring(1).toLowerCase()))
                        return i;
                }
                else {
                    if (slots[i].description.toLowerCase().equals(qualifier.toLowerCase()))
                        return i;
                }
            }
            throw new KeyStoreNotFoundException();
        }

        @Override
        public int findSlot(Certificate cert) throws KeyStoreException {
            int slotId, pkId;
            byte[] hint;
            // The subject key identifier is tried across all slots before the public key info, and
            // the first slot holding a matching key is returned after it is offered the
            // certificate via trySuitableCertificate.
            hint = cert.getSubjectKeyIdentifier();
            if (hint != null) {
                for (slotId = 0; slotId < slots.length; slotId++) {
                    pkId = slots[slotId].keyByKeyIdentifier(hint);
                    if (pkId >= 0) {
                        slots[slotId].trySuitableCertificate(pkId, cert);
                        return slotId;
                    }
                }
            }
            hint = cert.getPublicKeyInfo();
            for (slotId = 0; slotId < slots.length; slotId++) {
                pkId = slots[slotId].keyByPublic(hint);
                if (pkId >= 0) {
                    slots[slotId].trySuitableCertificate(pkId, cert);
                    return slotId;
                }
            }
            throw new KeyStoreNotFoundException();
        }

        @Override
        public int findSlot(byte[] hint) throws KeyStoreException {
            int slotId;
            // The hint must hold at least one byte. A first byte of 4 makes Ddec extract element
            // "Q" to use as a key identifier; any other hint is looked up as a certificate id.
            if (hint[0] != 4) {
                for (slotId = 0; slotId < slots.length; slotId++) {
                    if (slots[slotId].keyByCertId(hint) >= 0) return slotId;
                }
            }
            else {
                hint = Ddec.TryGetElementBuf(hint, "Q");
                if (hint != null) {
                    for (slotId = 0; slotId < slots.length; slotId++) {
                        if (slots[slotId].keyByKeyIdentifier(hint) >= 0) return slotId;
                    }
                }
            }
            throw new KeyStoreNotFoundException();
        }

        @Override
        public Certificate getCertificate(int slotId, PrivateKey privateKey) throws KeyStoreException {
            // A negative slotId searches all slots. The result is the first certificate whose
            // public key matches the private key, or null when none does.
            if (slotId >= slots.length) throw new IllegalArgumentException();
            Certificate cert = null;
            int pkId;
            byte[] pki;
            try {
                pki = privateKey.getPublicKeyInfo();
            } catch (DsException me) { throw new KeyStoreException("", me); }
            for (int i = 0; i < slots.length; i++) {
                if (slotId >= 0 && slotId != i) continue;
                pkId = slots[i].certByPublic(pki);
                if (pkId >= 0) { cert = slots[i].getCert(pkId); break; }
            }
            return cert;
        }

        @Override
        public Certificate[] getCertificateChain(Certificate cert) {
            // A self-signed certificate yields an empty chain. Each pass scans every bag for the
            // first certificate that signed the current one, appends it and continues from it, so
            // leaf, intermediate and root give [intermediate, root] without the starting
            // certificate.
            if (cert.isSelfSigned()) return new Certificate[0];
            ArrayList<Certificate> resultSet = new ArrayList<Certificate>();
            Certificate issuer;
            int chainDepth = 0;
            boolean end;
            do {
                end = true;
                for (int i = 0; i < slots.length; i++) {
                    for (int j = 0; j < slots[i].bagsLength; j++) {
                        issuer = slots[i].getCert(j);
                        if (issuer != null && issuer.isSignerOf(cert)) {
                            resultSet.add(issuer);
                            ++chainDepth;
                            cert = issuer;
                            end = false;
                            break;
                        }
                    }
                    // Leaving the outer loop as well limits each pass to one issuer.
                    if (!end) break;
                }
            } while (!end && !cert.isSelfSigned() && chainDepth < 16);
            return resultSet.toArray(new Certificate[resultSet.size()]);
        }

        @Override
        public Certificate[] getCertificates(int slotId, boolean filterKey, int filterUsage, String filterAlgOid) {
            if (slotId >= slots.length) throw new IllegalArgumentException();
            ArrayList<Certificate> resultSet = new ArrayList<Certificate>();
            int k,cId;
            Certificate cert;
            byte kuf;
            for (int i = 0; i < slots.length; i++) {
                if (slotId >= 0 && slotId != i) continue;
                for (k = 0; k < slots[i].bagsLength; k++) {
                    cert = slots[i].getCert(k);
                    if (cert == null) continue;
                    // Each set bit of filterUsage demands a key-usage bit from its own mask: 4
                    // needs 0x06, 1 needs 0xC0, 2 needs 0x38; filterUsage 5 must pass both the 4
                    // and the 1 checks.
                    kuf = cert.getKu();
                    if ((filterUsage & 4) != 0 && (kuf & 0x06) == 0) continue;
                    if ((filterUsage & 1) != 0 && (kuf & 0xC0) == 0) continue;
                    if ((filterUsage & 2) != 0 && (kuf & 0x38) == 0) continue;
                    // The algorithm filter is a prefix match on the public key algorithm OID.
                    if (filterAlgOid != null && !cert.getPublicKeyAlgOid().startsWith(filterAlgOid)) continue;
                    // With filterKey only certificates whose private key is in the same slot are
                    // kept, found by key identifier first and public key second.
                    if (filterKey) {
                        cId = -1;
                        byte[] hint = cert.getSubjectKeyIdentifier();
                        if (hint != null) cId = slots[i].keyByKeyIdentifier(hint);
                        if (cId < 0) cId = slots[i].keyByPublic(cert.getPublicKeyInfo());
                        if (cId < 0) continue;
                    }
                    resultSet.add(cert);
                }
            }
            return resultSet.toArray(new Certificate[resultSet.size()]);
        }

        @Override
        public byte[] getEncoded(int slotid) throws KeyStoreException {
            ensureSlot(slotid);
            try {
                return slots[slotid].getEncoded();
            } catch (DsAlgorithmException me) { throw new KeyStoreException("", me); }
        }

        @Override
        public byte[] getKeyIdentifier(int slotId, String alias) {
            ensureSlot(slotId);
            byte[] keyId = slots[slotId].keyIdByLabel(alias);
            // A copy is returned so callers cannot change the identifier stored in the slot; an
            // unknown label gives null.
            return keyId != null ? keyId.clone() : keyId;
        }

        @Override
        public PrivateKey getPrivateKey(int slotId, String alias) throws KeyStoreException {
            ensureSlot(slotId);
            // An unknown label gives a negative index, which makeKey reports as not found.
            int pkindex = slots[slotId].keyByLabel(alias);
            return makeKey(slotId, pkindex);
        }

        @Override
        public PrivateKey getPrivateKey(int slotId, Certificate cert) throws KeyStoreException {
            ensureSlot(slotId);
            int pkindex = -1;
            byte[] hint;
            hint = cert.getSubjectKeyIdentifier();
            if (hint != null) {
                pkindex = slots[slotId].keyByKeyIdentifier(hint);
                if (pkindex >= 0) slots[slotId].trySuitableCertificate(pkindex, cert);
            }
            if (pkindex < 0) {
                hint = cert.getPublicKeyInfo();
                pkindex = slots[slotId].keyByPublic(hint);
                if (pkindex >= 0) slots[slotId].trySuitableCertificate(pkindex, cert);
            }
            return makeKey(slotId, pkindex);
        }

        @Override
        public PrivateKey getPrivateKey(int slotId, byte[] hint) throws KeyStoreException {
            ensureSlot(slotId);
            int pkindex = -1;
            // Same hint rule as findSlot(byte[]): a first byte of 4 means element "Q" is a key
            // identifier, anything else is a certificate id.
            if (hint[0] == 4) {
                hint = Ddec.TryGetElementBuf(hint, "Q");
                if (hint != null) pkindex = slots[slotId].keyByKeyIdentifier(hint);
            }
            else pkindex = slots[slotId].keyByCertId(hint);
            return makeKey(slotId, pkindex);
        }

        @Override
        public SlotInfo getSlotInfo(int slotid) throws KeyStoreException {
            ensureSlot(slotid);
            SlotInfo result = new SlotInfo();
            result.description = slots[slotid].description;
            result.label = "";
            result.serial = "";
            // Every field is fixed except the description and the 0x4080 flag bits, which are set
            // only for a slot that is not empty.
            result.flags = 73;
            if (!slots[slotid].empty) result.flags |= 0x4080;
            result.minPasswordLength = 6;
            result.maxPasswordLength = 64;
            result.hardware = false;
            result.pinpad = false;
            return result;
        }

        @Override
        public boolean isLoggedIn(int slotId) throws KeyStoreException {
            ensureSlot(slotId);
            return slots[slotId].isLoggedIn();
        }

        @Override
        public void login(int slotId, String pin) throws KeyStoreException {
            ensureSlot(slotId);
            try {
                if (!slots[slotId].login(pin)) throw new KeyStoreInvalidPasswordException();
            } catch (DsAlgorithmException me) { throw new KeyStoreException("", me); }
        }

        @Override
        public void logout(int slotid) throws KeyStoreException {
            ensureSlot(slotid);
            try {
                slots[slotid].logout();
            } catch (DsAlgorithmException me) { throw new KeyStoreException("", me); }
        }

        /**
         * The checks run in order: a negative index means no such key, null encoded bytes mean the
         * slot needs a login, and a null from the factory means the key could not be built.
         */
        protected PrivateKey makeKey(int slotId, int pkindex) throws KeyStoreException {
            if (pkindex < 0) throw new KeyStoreNotFoundException();
            byte[] encoded = slots[slotId].pkcs8data(pkindex);
            if (encoded == null) throw new KeyStoreLoginRequiredException();
            PrivateKey key = algs.getSignerAlg(encoded, null, -1, null);
            if (key == null){
                throw new KeyStoreException("Key loading error", new DsAlgorithmException());
            }
            return key;
        }

    @Override
    public void storeAssociatedCertificates(int slotId, String dirpath) throws IOException {
        if (slotId >= slots.length) throw new IllegalArgumentException();
        int k;
        Certificate cert;
        for (int i = 0; i < slots.length; i++) {
            if (slotId >= 0 && slotId != i) continue;
            for (k = 0; k < slots[i].bagsLength; k++) {
                cert = slots[i].getCert(k);
                if (cert == null) continue;
                String cName = CertstoreCms.makeCachingFilename(cert);
                cName = PathUtil.combine(dirpath, cName);
                FileOutputStream fos = new FileOutputStream(cName);
                try {
                    fos.write(cert.getEncoded());
                }
                finally { fos.close(); }
            }
        }
    }

    @Override
        public void updateSlot(int slotid) throws KeyStoreException, IOException {
            ensureSlot(slotid);
            // Only slots loaded by the path constructor carry a fileName.
            if (slots[slotid].fileName == null) throw new KeyStoreInvalidOperationException("memory slot",
                    new DsInvalidOperationException("memory slot"));
            // Encoded before the file is opened, so a failed encode leaves the file as it was.
            byte[] buf = getEncoded(slotid);
            // Opening the stream truncates the existing container before the new bytes are
            // written.
            FileOutputStream fos = new FileOutputStream(slots[slotid].fileName);
            try {
                fos.write(buf);
            }
            finally { fos.close(); }
        }

}
