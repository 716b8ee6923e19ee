/*
 * Builds and parses CMS enveloped-data messages. The boolean constructor starts a message to
 * build: the caller adds recipients and attributes, feeds plaintext through update, and then
 * getEncoded encrypts the content, wraps the content key for each recipient and marks the object
 * encoded. The byte-array constructors parse an existing message into the same fields. A recipient
 * index from getRecipientIndex and a private key then give a decryptor through
 * newContentDecryptor, which decrypt uses for attached content. The hasEncoded flag fixes the call
 * order: recipients and plaintext can be added only before encoding, and decrypt works only after
 * it.
 */
package ua.minevan.DsLib;

import java.util.ArrayList;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.ContentEncryptionAlg;
import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.KeyWrapAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;

public class CmsEnveloped {

    /**
     * Copied into each RecipientInfo when addRecipient runs, so changing it later does not affect
     * recipients already added.
     */
    boolean defidByIssuerSN;
    final String OID_ENVELOPED_DATA = "1.2.840.113549.1.7.3";

    /**
     * While building, the first contentPlaintextSize bytes are plaintext. getEncoded then writes
     * out the first contentEncryptedSize bytes of this same buffer as ciphertext. Because update
     * over-allocates, the array can be longer than either size.
     */
    byte[] content; //plaintext and ciphertext
    int contentEncryptedSize;
    int contentPlaintextSize;

    ArrayList<CmsRecipientInfo> recipients;
    ArrayList<byte[]> unprotectedAttrs;

    ArrayList<Certificate> certificates;

    /**
     * True for parsed messages and after getEncoded; addRecipient and update refuse once it is
     * set.
     */
    boolean hasEncoded;
    String contentTypeOid;

    boolean attachedData;
    /**
     * Set only by getEncoded for detached content and cleared by newContentEncryptor, so it can be
     * taken at most once per encoding.
     */
    ContentEncryptionAlg encryptionAlg;
    byte[] contentEncAlgParams;
    String contentEncAlgOid;



    /**
     * Starts an empty message to build; the content type defaults to the data OID until
     * setContentType changes it.
     */
    public CmsEnveloped(boolean attached)
    {
        this.content = new byte[0];
        this.contentEncryptedSize = 0;
        this.contentPlaintextSize = 0;
        this.recipients = new ArrayList<CmsEnveloped.CmsRecipientInfo>();
        this.unprotectedAttrs = new ArrayList<byte[]>();
        this.certificates = new ArrayList<Certificate>();
        this.hasEncoded = false;
        this.contentTypeOid = "1.2.840.113549.1.7.1";
        this.attachedData = attached;
        this.contentEncryptedSize = 0;
        this.encryptionAlg = null;
        this.contentEncAlgParams = null;
    }

    public CmsEnveloped(byte[] cms) throws DsDataCorruptedException
    {
        this(cms, null);
    }

    /**
     * The finder and the embedded certificates are handed to each RecipientInfo, so certificates
     * must be parsed before recipients.
     */
    public CmsEnveloped(byte[] cms, CertificateFinder finder) throws DsDataCorruptedException {
        this.content = new byte[0];
        this.contentEncryptedSize = 0;
        this.contentPlaintextSize = 0;
        this.recipients = new ArrayList<CmsEnveloped.CmsRecipientInfo>();
        this.unprotectedAttrs = new ArrayList<byte[]>();
        this.certificates = new ArrayList<Certificate>();
        this.hasEncoded = true;
        this.attachedData = false;
        this.contentEncryptedSize = 0;
        this.encryptionAlg = null;
        this.contentEncAlgParams = null;
        // Any parse failure or a different outer type OID is reported as DsDataCorruptedException.
        try {
            String oid = Ddec.DerGetElementOid(cms, "SD");

            if (!oid.equals(OID_ENVELOPED_DATA))
                throw new DsDataCorruptedException();
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }


        try {
            contentTypeOid = Ddec.DerGetElementOid(cms, "SdE0Sioe0uSD");
        } catch (DdecException e1) {
            throw new DsDataCorruptedException();
        }


        try {
            contentEncAlgOid = Ddec.DerGetElementOid(cms, "SdE0Sioe0uSdSD");
        } catch (DdecException e) {
            throw new DsDataCorruptedException();
        }


        // Parameters are optional; if the element is absent, contentEncAlgParams stays null.
        try {
            contentEncAlgParams = Ddec.DerGetElementBuf(cms, "SdE0Sioe0uSdSdx");
        } catch (DdecException e) {
            //optional element
        }


        // Encrypted content is present only when the data is attached; without it, attachedData
        // stays false and decrypt refuses to run.
        try {
            content = Ddec.DerGetElementBuf(cms, "SdE0Sioe0uSdsY0");
            attachedData = true;
            contentEncryptedSize = content.length;
        } catch (DdecException e) {
            //optional element
        }


        // A certificate that fails to parse makes the whole message count as corrupted rather than
        // being skipped.
        Ddec.DerSearchRec rec = Ddec.DerFindElementInit(cms, "SdE0SiE0E0");

        do
        {
            if (Ddec.DerFindNextElement(rec) == null) break;
            try {
                certificates.add(new Certificate(rec.der.Copy(rec.size)));
            } catch (DsException e) {
                throw new DsDataCorruptedException();
            }
        } while(true);


        // Parsed recipients keep encSchema at 0, because only addRecipient sets it.
        rec = Ddec.DerFindFirstElement(cms, "SdE0Sioe0U");
        while (rec != null)
        {
            CmsRecipientInfo next = new CmsRecipientInfo();

            next.info = new RecipientInfo(rec.der.Copy(rec.size), finder, certificates);
            recipients.add(next);

            rec = Ddec.DerFindNextElement(rec);
        }



        // Attributes are kept as raw DER copies and are parsed only when looked up.
        rec = Ddec.DerFindFirstElement(cms, "SdE0Sioe0usE1");
        while (rec != null)
        {
            unprotectedAttrs.add(rec.der.Copy(rec.size));

            rec = Ddec.DerFindNextElement(rec);
        }
    }

    public final void addRecipient(byte[] cert, int encSchema) throws DsInvalidOperationException, CertificateException
    {
        if (hasEncoded)
            throw new DsInvalidOperationException();

        RecipientInfo ri = new RecipientInfo(cert, encSchema);
        ri.setPreferIdIssuerSN(defidByIssuerSN);

        CmsRecipientInfo ris = new CmsRecipientInfo();

        ris.info = ri;
        ris.encSchema = encSchema;

        recipients.add(ris);


    }

    /**
     * Wraps the value as SEQUENCE { oid, SET { attr } }, so attr must already be DER-encoded.
     * Duplicates are allowed, and a lookup returns the first match.
     */
    public final void addUnprotectedAttribute(String oid, byte[] attr)
    {
        DerEncoder enc = new DerEncoder();
        enc.SeqBegin();
        enc.addOid(oid);

        enc.SetBegin();

        enc.addObject(attr);

        enc.SetEnd();

        enc.SeqEnd();

        unprotectedAttrs.add(enc.getEncoded());
    }

    int calcCmsVersion()
    {
        return 2;
    }

    protected void encodeOriginatorInfo(DerEncoder enc)
    {

    }

    /**
     * Default algorithm used by getEncoded when none was set through setContentEncryptionAlg.
     */
    void choiceContentEncAlg()
    {
        contentEncAlgOid = "1.2.804.2.1.1.1.1.1.1.2";
        contentEncAlgParams = null;

    }

    /**
     * Works on a clone so the stored ciphertext stays intact for later calls. If decryptFinal
     * reports fewer bytes, the result is truncated: for example, 48 ciphertext bytes that decrypt
     * to 40 give a 40-byte array.
     */
    public final byte[] decrypt(int idxRecipient, PrivateKey pk, CryptoAlgorithmFactory alg) throws DsException
    {
        if (!attachedData || !hasEncoded)
            throw new DsInvalidOperationException();

        ContentEncryptionAlg ear = newContentDecryptor(idxRecipient, pk, alg);

        byte[] result = content.clone();
        int len = ear.decryptFinal(result, 0, contentEncryptedSize);
        if (contentEncryptedSize == len)
            return result;

        Pointer p = new Pointer(result);
        return p.Copy(len);
    }

    public final byte[] getEncoded(CryptoAlgorithmFactory factory) throws DsAlgorithmException, DsInvalidOperationException, CertificateException
    {
        if (contentEncAlgOid == null || contentEncAlgOid.isEmpty())
            choiceContentEncAlg();

        // One content encryptor is created, and its key octets are wrapped for every recipient, so
        // all recipients decrypt the same ciphertext.
        ContentEncryptionAlg ceaCreate = factory.getEncryptionAlg(contentEncAlgOid, contentEncAlgParams, null);
        if (ceaCreate == null)
            throw new DsAlgorithmException();

        DerEncoder enc = new DerEncoder();

        enc.SeqBegin();
        enc.addOid(OID_ENVELOPED_DATA);
        // The EnvelopedData SEQUENCE sits inside an explicit [0] wrapper after the type OID.
        enc.SpecificBegin((byte)0xA0);
        enc.SeqBegin();

        enc.addInteger(calcCmsVersion());

        encodeOriginatorInfo(enc);

        enc.SetBegin();
        for (CmsRecipientInfo ri : recipients) {

            int encSchema = ri.encSchema;
            RecipientInfo pr = ri.info;

            // The key wrap is chosen per recipient from its scheme and certificate; a missing
            // algorithm or a failed wrap aborts the whole encoding.
            KeyWrapAlg waCreate = factory.getWrapAlg(encSchema, pr.getCertificate(), contentEncAlgOid);
            if (waCreate == null)
                throw new DsAlgorithmException();

            if (!(waCreate.wrap(ceaCreate.getKeyOctets())))
                throw new DsAlgorithmException();

            enc.addObject(pr.getEncoded(waCreate));
        }
        enc.SetEnd();


        // The algorithm identifier is taken from the encryptor's own OID and parameters, not from
        // contentEncAlgParams.
        enc.SeqBegin();
        enc.addOid(contentTypeOid);

        enc.SeqBegin();
        enc.addOid(ceaCreate.getOid());
        enc.addDerParams(ceaCreate.getParams());
        enc.SeqEnd();

        // For attached data, the plaintext buffer is encrypted and emitted with the returned
        // length under tag 0x80.
        if (attachedData)
        {
            int totalLen = ceaCreate.encryptFinal(content, 0, contentPlaintextSize);
            enc.addSpecific((byte)0x80, content, totalLen);

            contentEncryptedSize = totalLen;
        }
        else {
            // Detached: no ciphertext is written, and the caller must fetch this encryptor through
            // newContentEncryptor to encrypt the data separately.
            encryptionAlg = ceaCreate;
        }

        enc.SeqEnd();


        // The [1] unprotected-attributes field is left out entirely when the list is empty.
        if (!unprotectedAttrs.isEmpty())
        {
            enc.SpecificBegin((byte)0xA1);

            for(byte[] ba : unprotectedAttrs)
                enc.addObject(ba);

            enc.SpecificEnd();
        }

        enc.SeqEnd();
        enc.SpecificEnd();
        enc.SeqEnd();

        hasEncoded = true;

        return enc.getEncoded();
    }

    /**
     * Compares the DER-encoded OID with each attribute's first element. Attributes that fail to
     * parse are skipped, and the value of the first usable match is returned. If nothing matches,
     * DsDataNotFoundException is thrown.
     */
    byte[] getEncodedAttribute(ArrayList<byte[]> attrs, String oid)
            throws DsDataNotFoundException, DsInvalidParamException
    {
        byte[] oidElement = null;

        byte[] oidProvidedBin= Ddec.DerEncodeOid(oid);
        if (oidProvidedBin == null)
            throw new DsInvalidParamException();



        for(byte[] attr : attrs) {
            try {
                oidElement = Ddec.DerGetElementBuf(attr, "Sd");
            } catch (DdecException e) {
                continue;
            }

            Pointer p = new Pointer(oidProvidedBin);
            if (p.CompareTo(oidElement)) {
                try {
                    return Ddec.DerGetElementBuf(attr, "SdUx");
                } catch (DdecException e) {
                    continue;
                }
            }
        }

        throw new DsDataNotFoundException();
    }

    public final RecipientInfo getRecipient(int idx)
    {
        // An index past the end yields null. A negative index reaches ArrayList.get, which throws
        // IndexOutOfBoundsException.
        if (idx >= recipients.size()) return null;
        return recipients.get(idx).info;
    }

    public final int getRecipientCount()
    {
        return recipients.size();
    }

    /**
     * Any exception while reading a recipient's identifier counts as a non-match. The result is -1
     * when no recipient matches the certificate.
     */
    public final int getRecipientIndex(byte[] cert) throws CertificateException
    {
        RecipientInfo pr;
        Certificate certMine = new Certificate(cert);

        int cnt= getRecipientCount();
        for(int i=0; i<cnt; i++)
        {
            try
            {
                pr = getRecipient(i);
                byte[] recipid = pr.getRecipientIdentifier();

                if (certMine.isMyIdentifier(recipid))
                    return i;

            } catch (Exception e)
            { }
        }

        return -1;
    }

    public final byte[] getUnprotectedAttribute(String oid)
            throws DsDataNotFoundException, DsInvalidParamException
    {
        return getEncodedAttribute(unprotectedAttrs, oid);
    }

    public final boolean isContentAttached()
    {
        return attachedData;
    }

    /**
     * Only "not found" maps to false; an OID that cannot be encoded still throws
     * DsInvalidParamException.
     */
    public final boolean isUnprotectedAttributePresent(String oid) throws DsInvalidParamException
    {
        try {
            getUnprotectedAttribute(oid);
        } catch (DsDataNotFoundException e) {
            return false;
        }

        return true;
    }

    public final ContentEncryptionAlg newContentDecryptor(int idxRecipient, PrivateKey secrKey, CryptoAlgorithmFactory factory)
            throws DsException
    {
        RecipientInfo pr = getRecipient(idxRecipient);
        if (pr == null)
            throw new DsInvalidParamException();

        // The unwrapped session key is zeroed right after the factory call, whether or not an
        // algorithm was found.
        byte[] decryptedKey = pr.decryptSessionKey(secrKey);

        ContentEncryptionAlg cea = factory.getEncryptionAlg(contentEncAlgOid, contentEncAlgParams, decryptedKey);

        Arrays.fill(decryptedKey, (byte)0);
        if (cea == null)
            throw new DsAlgorithmException();

        return cea;
    }

    /**
     * One-shot: a second call, or a call before a detached getEncoded, throws
     * DsInvalidOperationException.
     */
    public final ContentEncryptionAlg newContentEncryptor() throws DsInvalidOperationException	{
        ContentEncryptionAlg v= encryptionAlg;
        if (v == null)
            throw new DsInvalidOperationException();

        encryptionAlg = null;
        return v;
    }

    /**
     * The parameters are cloned, so later changes to the caller's array do not reach the encoding.
     */
    public final void setContentEncryptionAlg(String oid, byte[] params)
    {
        contentEncAlgOid = oid;
        contentEncAlgParams =null;
        if (params != null)
            contentEncAlgParams = params.clone();
    }

    public final void setContentType(String oid)
    {
        contentTypeOid = oid;
    }

    public final void setIdentificationByIssuerSN(boolean def)
    {
        defidByIssuerSN = def;
    }

    public final void update(byte[] data) throws DsInvalidOperationException
    {
        update(data, 0, data.length);
    }

    /**
     * Each call reallocates the buffer to plaintext plus len plus 64 bytes and copies the existing
     * plaintext. For example, adding 100 bytes and then 50 gives buffers of 164 and then 214
     * bytes, with 150 used.
     */
    public final void update(byte[] data, int offset, int len) throws DsInvalidOperationException
    {
        if (!attachedData || hasEncoded)
            throw new DsInvalidOperationException();

        byte[] newContent= new byte[(contentPlaintextSize+len)+64];
        System.arraycopy(content,0, newContent,0, contentPlaintextSize);

        content = newContent;
        System.arraycopy(data,offset, content, contentPlaintextSize, len);

        contentPlaintextSize+= len;
    }

    /**
     * Pairs a recipient with the key-wrap scheme that getEncoded passes to the factory.
     */
    class CmsRecipientInfo {
        public RecipientInfo info;
        public int encSchema;
    }
}
