/*
 * Builds and parses a DER-encoded CMS SignedData structure. To sign, call the boolean constructor,
 * then addSigner, then either update or updateDigest, then getEncoded. getEncoded calls
 * ensureSigned, which calls calcContentDigests to attach content-type and message-digest signed
 * attributes before each SignerInfo signs. To verify, call the byte-array constructor, then
 * verifyBegin, which resolves certificates and algorithms, then verifyUpdate, then verifySigner or
 * verifyAll. Signers whose digest algorithms are equal share one digest, computed only by the
 * first of them, through sgDigestIndex and vfDigestIndex. The stage bit set enforces the call
 * order, and empty protected hooks let subclasses act around signing, encoding and verification.
 */
package ua.minevan.DsLib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.MessageVerifierAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class CmsSigned {
    
    /**
     * Pairs a SignerInfo with the per-signer working state used while signing and while verifying.
     */
    protected class CmsSignerInfo {

        public SignerInfo info;
        /**
         * While signing, this is the index of the signer whose private-key digest this signer
         * shares. It equals the signer's own index for the signer that actually hashes, and it is
         * -1 for loaded signers and after the signed attributes have been added.
         */
        public int sgDigestIndex; 
        public long timestampTm;
        public int digestSize;
        /**
         * Set by updateDigest when the hash is supplied from outside. In that case
         * calcContentDigests uses digest instead of asking the private key.
         */
        public boolean hasOutsrcDigest;
        /**
         * Holds the externally supplied hash while signing. During verification it caches the
         * finished digest of the owning signer, so sharers read it instead of finalizing again.
         */
        public byte[] digest;
        public Object anyptr;
        public int anyflags;
        /**
         * During verification, -1 means verifierAlg hashes the raw content itself, because the
         * signer has no signed attributes. The signer's own index means this signer owns
         * digestAlg. Any other index means reuse that signer's digest.
         */
        public int vfDigestIndex;
        public MessageDigestAlg digestAlg;
        public MessageVerifierAlg verifierAlg;
    }
    
    /**
     * Bit flags OR-ed into stage; signing uses the first two and the last one, verification uses
     * the middle three.
     */
    final byte
      stgUPDATE      = 0x01  //обновлён digest
    , stgDATAFIXED   = 0x02  //зафиксирован приаттаченный контент
    , stgVFBEGIN     = 0x04  //начата верификация подписей
    , stgVFFIXED     = 0x08  //зафиксирован приаттаченный контент при верификации
    , stgVFUPDATE    = 0x10  //получены данные для верификации
    , stgHASHFIXED   = 0x20; //зафиксирован outsrcHash
    
    final String
      OID_SIGNED_DATA     = "1.2.840.113549.1.7.2"
    , OID_CONTENT_TYPE    = "1.2.840.113549.1.9.3"
    , OID_MESSAGE_DIGEST  = "1.2.840.113549.1.9.4";

    
            
    protected ArrayList<Certificate> certificates;
    protected ArrayList<CmsSignerInfo> signers;
    protected ArrayList<CertRevocationList> crls;
    protected ArrayList<OcspResponse> ocsps;
    protected String contentTypeOid;
    protected boolean attachedData;
    /**
     * Bit set of the stg flags; 0 means no data has arrived yet and content is still open for
     * appending.
     */
    protected int stage;    
    /**
     * Attached payload. It is accumulated by update while signing, or taken from the parsed
     * message.
     */
    protected byte[] content;

    /**
     * Starts an empty signature under construction, with the default content type OID and no stage
     * bits set.
     */
    public CmsSigned(boolean attachedData) {
        
        this.certificates = new ArrayList<Certificate>();
        this.signers = new ArrayList<CmsSignerInfo>();
        this.crls = new ArrayList<CertRevocationList>();    
        this.ocsps = new ArrayList<OcspResponse>();
        this.contentTypeOid = "1.2.840.113549.1.7.1";
        
        this.attachedData = attachedData;
        this.stage = 0;
    }    
    
    /**
     * Parses an encoded SignedData. Every element is reached through a Ddec path string. A wrong
     * top-level OID or a missing content type becomes DsDataCorruptedException. Stage starts as
     * DATAFIXED, so a later update never appends to the loaded content.
     */
    public CmsSigned(byte[] message) throws
      DsDataCorruptedException
    , CertificateException
    {        
        certificates = new ArrayList<Certificate>();
        signers = new ArrayList<CmsSignerInfo>();
        crls = new ArrayList<CertRevocationList>();    
        ocsps = new ArrayList<OcspResponse>();
        stage = stgDATAFIXED;
        attachedData = false;

        try {
            if (!Ddec.DerGetElementOid(message, "SD").equals(OID_SIGNED_DATA)) {
                throw new DsDataCorruptedException();
            }
        } catch (DdecException ex) {
            throw new DsDataCorruptedException();
        }
        
        try {
            contentTypeOid = Ddec.DerGetElementOid(message, "SdE0SiuSD");
        } catch (DdecException ex) {
            throw new DsDataCorruptedException();
        }
        
        // A DdecException here only means there is no encapsulated content, so the message is
        // treated as detached and attachedData stays false.
        try {
            this.content = Ddec.DerGetElementBuf(message, "SdE0SiuSdE0Q");
            attachedData = true;
        } catch (DdecException ex) {
        }

        Ddec.DerSearchRec cr;
        // Copies each certificate element with its full DER size and parses it through
        // addCertificate; a malformed certificate aborts the constructor with
        // CertificateException.
        for (cr = Ddec.DerFindFirstElement(message, "SdE0SiusE0"); cr != null; cr = Ddec.DerFindNextElement(cr)) {
            byte[] cert = cr.der.Copy(cr.size);
            this.addCertificate (cert);
        }

        for (cr = Ddec.DerFindFirstElement(message, "SdE0Siusoe0E1"); cr != null; cr = Ddec.DerFindNextElement(cr)) {
            // Tag 0x30, a universal SEQUENCE, is taken as a CRL.
            if (cr.der.Get() == 0x30)
            {
                byte[] crl = cr.der.Copy(cr.size);
                this.addCRL(crl);
            }
            // Tag 0xA1 is the context-specific other-revocation form. Only entries whose format
            // OID bytes equal the listed encoding are added as OCSP responses, and parse errors
            // skip the entry silently.
            if (cr.der.Get() == 0xA1)
            {
                try {
                    byte[] oidbuf = Ddec.DerGetElementBuf(cr.der, "E1d");
                    if (new Pointer(oidbuf).CompareTo(new byte[] { //id-pkix-ocsp-basic
                        0x06, 0x08
                      , 0x2b, 0x06, 0x01, 0x05, 0x05, 0x07, 0x10, 0x02
                    }))
                    {
                        byte[] ocspb = Ddec.DerGetElementBuf(cr.der, "E1ds");
                        this.addOCSPResponse(ocspb);
                    }
                } catch (DdecException ex) {
                }
            }
        }
        
        // Loaded signers get sgDigestIndex -1, so addSigner's condition sgDigestIndex == index
        // never picks them as digest owners.
        for (cr = Ddec.DerFindFirstElement(message, "SdE0Siusoe0oe1U"); cr != null; cr = Ddec.DerFindNextElement(cr)) {
            CmsSignerInfo csi = new CmsSignerInfo();
            csi.info = new SignerInfo(cr.der.Copy(cr.size));
            csi.sgDigestIndex = -1;
            signers.add (csi);
        }
    }
    
    public final void addCRL(byte[] crl) throws CertificateException {
        CertRevocationList rv = new CertRevocationList(crl);
        crls.add (rv);
    }

    public final void addCertificate(byte[] cert) throws CertificateException {
        Certificate c = new Certificate(cert);
        certificates.add (c);
    }

    public final void addOCSPResponse(byte[] ocsprv) throws DsDataCorruptedException {
        OcspResponse oresp = new OcspResponse(ocsprv);
        ocsps.add (oresp);
    }

    /**
     * A new signer reuses the digest slot of the first earlier signer that owns its slot
     * (sgDigestIndex equals its index) and has an equal digest algorithm; otherwise it owns slot
     * signers.size(), its own future index. Example: A added owns 0, B with A's algorithm gets 0,
     * C with another algorithm gets 2. Only owners are fed by update.
     */
    public SignerInfo addSigner(byte[] cert, PrivateKey pkey) throws
      CertificateException
    {
        SignerInfo si = new SignerInfo(cert, pkey);
        int sgDigestSlot = signers.size();
        for (int sgc = 0; sgc < signers.size(); sgc++) {
            if (signers.get(sgc).sgDigestIndex == sgc && this.digestAlgIsEqual(si, signers.get(sgc).info)) {
                sgDigestSlot = sgc;     
                break;
            }
        }
        
        CmsSignerInfo csi = new CmsSignerInfo();
        csi.info = si;
        csi.sgDigestIndex = sgDigestSlot;
        signers.add(csi);
        return si;
    }    
    
    /**
     * Empty hook run after each SignerInfo signs; subclasses may extend the signer, for example
     * with unsigned attributes.
     */
    protected void afterSigning(CmsSignerInfo csi) throws
      DsInvalidOperationException,
      DsTspException,
      DsDataCorruptedException, 
      DsAlgorithmException,
      IOException
    {
    }
        
    /**
     * Its return value replaces verification status 0 in verifySigner, so any nonzero value makes
     * that signer fail.
     */
    protected int afterVerificationSuccess(CmsSignerInfo csi_info) throws DsInvalidParamException {
        return (0);
    }

    /**
     * Empty hook run by getEncoded after signing and before DER output is built.
     */
    protected void beforeEncoding() {
    }      

    /**
     * Empty hook run just before an unsigned SignerInfo signs, after its signed attributes have
     * been added.
     */
    protected void beforeSigning(CmsSignerInfo csi) throws
      DsInvalidParamException,
      DsInvalidOperationException,
      DsAlgorithmException,
      CertificateException
        {
    }    

    /**
     * Returns 3 when the content type differs from the default data OID or when any signer reports
     * version 3; otherwise it returns 1.
     */
    int calcCmsVersion() {
        if (!contentTypeOid.equals("1.2.840.113549.1.7.1")) {
            return 3;
        }
        for (Iterator<CmsSignerInfo> it = signers.iterator(); it.hasNext();) {
            CmsSignerInfo csi = it.next();
            if (csi.info.getVersion() == 3) {
                return 3;
            }
        }
        return 1;
    }
    
    void calcContentDigests() throws DsException {
        // An externally supplied hash counts as received data, so the check below passes without
        // update having been called.
        if ((this.stage & stgHASHFIXED) != 0) this.stage |= stgUPDATE;
        
        if ((this.stage & stgUPDATE) == 0) {
            // With no data received, only a loaded message with attached content can proceed; its
            // content is hashed here through update, and any other case is refused.
            if (attachedData && (this.stage & stgDATAFIXED) != 0)
            {
                // стадия подписания, данные приаттачены и зафиксированы
                this.update(content);
            } else {
                throw new DsInvalidOperationException();
            }
        }
        
        byte[] contentTypeAttr = Ddec.DerEncodeOid(this.contentTypeOid);
        if (contentTypeAttr == null || contentTypeAttr.length == 0) {
            throw new DsInvalidParamException();
        }
        byte[] digestAttr;
        
        // Only unsigned slot owners compute a digest, and each result is copied into every signer
        // that shares the slot.
        for (int sgc = 0; sgc < signers.size(); sgc++)
            {
            SignerInfo si = signers.get(sgc).info;
            if (si.hasSignature()) continue;    //загруженные SignerInfo
            if (signers.get(sgc).sgDigestIndex != sgc) continue;
            
            byte[] digest = signers.get(sgc).hasOutsrcDigest ? signers.get(sgc).digest : si.privateKey.digestGet();
            
            // The 64-byte cap keeps the OCTET STRING length in DER single-byte short form.
            // Example: a 32-byte digest gives 04 20 followed by 32 bytes, 34 bytes in all.
            if (digest.length > 64) {
                throw new DsInvalidParamException();
            }
            digestAttr = new byte[2 + digest.length];
            digestAttr[0] = 0x04; 
            digestAttr[1] = (byte) digest.length;
            System.arraycopy(digest, 0, digestAttr, 2, digest.length);

            CmsSignerInfo csi; 
            for (int sgc2 = 0; sgc2 < signers.size(); sgc2++)
                {
                csi = signers.get(sgc2);
                if (csi.sgDigestIndex == sgc) {
                    csi.info.addSignedAttribute(OID_CONTENT_TYPE, contentTypeAttr, contentTypeAttr.length);
                    csi.info.addSignedAttribute(OID_MESSAGE_DIGEST, digestAttr, digest.length + 2);
                    // Resetting to -1 stops a second call from adding the same attributes twice,
                    // and it leaves later owners unmatched.
                    csi.sgDigestIndex = -1;
                }
            }            
        }

        // Fixing the data stops update from appending to content, and clearing UPDATE makes
        // another signing round need fresh data.
        stage |= stgDATAFIXED;
        stage &= (~stgUPDATE);
    }
    

    /**
     * The OIDs must match. Absent parameters count as DER NULL (05 00), so null and explicit NULL
     * compare equal. After that, the parameters must have the same total DER size and the same
     * bytes.
     */
    boolean digestAlgIsEqual(String oid1, byte[] params1, String oid2, byte[] params2) {
        byte[] nullParams = new byte[] { 0x05, 0x00 };
        if (!oid1.equals(oid2)) return false;
        if (params1 == null) params1 = nullParams;
        if (params2 == null) params2 = nullParams;
        if (params1 == params2) return true;

        if (Ddec.DerGetTotalSize(params1) != Ddec.DerGetTotalSize(params2)) return false;
        if (new Pointer(params1).CompareTo(params2)) return true;
        
        return false;
    }

    boolean digestAlgIsEqual(SignerInfo a, SignerInfo b)
    {
        return digestAlgIsEqual (a.getDigestOid(),a.getDigestParams(),b.getDigestOid(),b.getDigestParams());
    }

    /**
     * Writes a SET holding one AlgorithmIdentifier per distinct digest algorithm, in order of
     * first occurrence. Example: signers with algorithms X, X, Y produce X, Y.
     */
    void encodeDigestList(DerEncoder enc)
    {
        int i, j;
        boolean absent;
        enc.SetBegin ();

        for (i = 0; i < signers.size(); i++)
        {
            absent = true;
            for (j = 0; j < i; j++)
            {
                if (digestAlgIsEqual(signers.get(i).info,signers.get(j).info))
                {
                    absent = false;
                }
            }
            if (absent)
            {
                SignerInfo sgId = signers.get(i).info;
                enc.SeqBegin ();
                enc.addOid(sgId.getDigestOid ());
                enc.addDerParams(sgId.getDigestParams ());
                enc.SeqEnd ();
            }
        }
        enc.SetEnd ();
    }     
    
    /**
     * Digests and signed attributes are prepared only when at least one signer is unsigned, and
     * always before any signing, because the signature covers those attributes. Each unsigned
     * signer is then signed between the two hooks.
     */
    public final void ensureSigned() throws DsException, IOException
    {
        boolean needSign = false;

        for (Iterator<CmsSignerInfo> it = signers.iterator(); it.hasNext();)
        {
            CmsSignerInfo csi = it.next ();
            if (!csi.info.hasSignature ())
            {
                needSign = true;
            }
        }

        if (needSign)
        {
            calcContentDigests();

            for (Iterator<CmsSignerInfo> it = signers.iterator(); it.hasNext();)
            {
                CmsSignerInfo csi = it.next ();
                SignerInfo si = csi.info;
                if (!si.hasSignature ())
                {
                    this.beforeSigning (csi);
                    si.ensureSigned ();
                    this.afterSigning (csi);
                }
            }
        }
    }    
    
    /**
     * @param type 0 - issuerAndSerialNumber, 1 - subjectKeyIdentifier
     * @param id IssuerAndSerialNumber или subjectKeyIdentifier, в зависимости от type
     * @return сертификат
     */
    byte[] findLocalCertificate(int type, byte[] id) throws CertificateException
    {
        int i;
        //IssuerAndSerialNumber ::= SEQUENCE {
        //    issuer Name,
        //    serialNumber CertificateSerialNumber }
        //Name : = CHOICE { // only one possibility for now --
        //    rdnSequence RDNSequence }
        //RDNSequence :: = SEQUENCE OF RelativeDistinguishedName
        //RelativeDistinguishedName :: = SET SIZE (1.. MAX) OF AttributeTypeAndValue
        //AttributeTypeAndValue : := SEQUENCE {
        //    type AttributeType,
        //    value AttributeValue }
        //AttributeType :: = OBJECT IDENTIFIER
        //CertificateSerialNumber ::= INTEGER
        //-- private types
        //Attr : := ANY
        //AttrType :: = OBJECT IDENTIFIER
        //AttrValues :: = SET OF ANY
        
        for (i = 0; i < certificates.size(); i++) {
            // Returns the encoding of the first local certificate that matches, or null. For type
            // 0, the serial is compared first and then the issuer DN, and a parse failure skips
            // that certificate. For type 1, the subject key identifier bytes are compared, and any
            // exception skips that certificate.
            Certificate cert = certificates.get(i);
            if (type == 0 /*IssuerAndSerialNumber*/) {
                try {
                    Two<Pointer, Integer> idserial = Ddec.DerGetElementPtr(id,"Ssi");
                    byte[] certserial = cert.getSerial();
                    if (!idserial.first.CompareTo(certserial)) continue;
                    
                    byte[] idissuer = Ddec.TryGetElementBuf(id,"Ss");
                    byte[] certname = cert.getIssuerDN();
                    if (!CertificateFinder.compareToDN (idissuer, 0, idissuer.length, certname)) continue;
                    
                    
                    return (cert.getEncoded());
                    
                } catch (DdecException ex) {
                }
                continue;
            }
            
            try {
                byte[] certski = cert.getSubjectKeyIdentifier();
                
                if (!new Pointer(id).CompareTo(certski)) {
                    continue;
                }
                
                return (cert.getEncoded());
            } catch (Exception ex) {
                continue;
            }
            
        }
        
        return (null);
    }    
    
    /**
     * This getter and the other index getters return null for an out-of-range index, because the
     * exception from ArrayList.get is caught.
     */
    public final Certificate getAdditionalCertificate(int idx) {
        try {
            return certificates.get(idx);
        } catch (Exception ex) {
            return (null);
        }
    }
    
    public final CertRevocationList getCRL(int idx) {
        try {
            return crls.get(idx);
        } catch (Exception ex) {
            return (null);
        }
    }
    
    public final byte[] getContent() {
        return this.content;
    }
    
    public final String getContentType() {
        return this.contentTypeOid;
    } 
    
    /**
     * Signs any unsigned signers and runs the encoding hook. It then emits a SEQUENCE holding the
     * OID and a [0] block. That block holds the version, the digest algorithm set, the
     * encapsulated content info, the [0] certificates, the [1] revocation data and the SET of
     * signer infos. The content is written only when attached, and the certificate and revocation
     * blocks only when they are non-empty.
     */
    public final byte[] getEncoded() throws DsException, IOException {
        int i;
        int version = calcCmsVersion ();

       //Версия SD                       = 1/3
       //Алгоритмы хэширования
       //Тип приаттаченного сообщения
       //Сертификаты подписи
       //Перечень CRL & OCSP
       //Информация о подписчиках


        ensureSigned ();        
        this.beforeEncoding ();

        DerEncoder enc = new DerEncoder ();
        
        enc.SeqBegin ();
        
            enc.addOid(OID_SIGNED_DATA);
            
            enc.SpecificBegin((byte)0xA0);
                
                enc.SeqBegin ();
                    
                    enc.addInteger (version);
                    encodeDigestList (enc);
                    enc.SeqBegin ();
                        enc.addOid(contentTypeOid);
                        if (attachedData)
                        {
                            enc.SpecificBegin((byte)0xA0);
                                enc.addOctets(content);
                            enc.SpecificEnd ();
                        }
                    enc.SeqEnd ();
                    
                    if (!certificates.isEmpty ())
                    {
                        enc.SpecificBegin((byte)0xA0);
                            for (i = 0; i < certificates.size(); i++)
                                {
                                enc.addObject(certificates.get(i).getEncoded());
                                }
                        enc.SpecificEnd ();
                    }
                    
                    if (!crls.isEmpty () || !ocsps.isEmpty ())
                    {
                        enc.SpecificBegin((byte)0xA1);
                            for (i = 0; i < crls.size(); i++)
                            {
                                enc.addObject(crls.get(i).getEncoded());
                            }                    
                            for (i = 0; i < ocsps.size(); i++)
                            {
                                // Each OCSP response is wrapped in [1] with its format OID, which
                                // is the same layout the parsing constructor accepts.
                                enc.SpecificBegin((byte)0xA1);
                                    enc.addOid("1.3.6.1.5.5.7.16.2");
                                    enc.addObject(ocsps.get(i).getEncoded());
                                enc.SpecificEnd ();
                            }
                            
                        enc.SpecificEnd ();
                    }       
                    
                    enc.SetBegin ();
                        for (i = 0; i < signers.size(); i++)
                        {   enc.addObject(signers.get(i).info.getEncoded());  }
                    enc.SetEnd ();
                    
                enc.SeqEnd ();
                
            enc.SpecificEnd ();
        enc.SeqEnd ();

        return (enc.getEncoded ());
    }

    public final OcspResponse getOCSPResponse(int idx) {
        try {
            return ocsps.get(idx);
        } catch (Exception ex) {
            return (null);
        }
    }
    
    public final SignerInfo getSigner(int idx) {
        try {
            return signers.get(idx).info;
        } catch (Exception ex) {
            return (null);
        }
    }    
    
    public final int getSignerCount() {
        return signers.size();
    }
    
    /**
     * выполняет сопоставление серийников и хэш_сумм сертификатов из подписанных сертификатов с фактически найденными     
     * @param cf - фабрика алгоритмов
     * @param si - информация о подписчике
     * @param certb - сертификат
     * @return true, если сертификат совпадает с атрибутом signingCertificate или атрибута нет
     */
    boolean isCertIdMatch(CryptoAlgorithmFactory cf, SignerInfo si, byte[] certb) throws 
      DsInvalidParamException,
      DsDataNotFoundException,
      DsDataCorruptedException,
      DsAlgorithmException,
      CertificateException
    {
        //ESSCertID ::= SEQUENCE {
        //        certHash          Hash,
        //        issuerSerial      IssuerSerial OPTIONAL }
        //        Hash              ::= OCTET_STRING          
        //IssuerSerial ::= SEQUENCE {
        //        issuer         GeneralNames,
        //        serialNumber   CertificateSerialNumber }
        //GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
        //        GeneralName ::= CHOICE {
        //otherName                       [0]  OtherName,
        //rfc822Name                      [1]  IA5String,
        //dNSName                         [2]  IA5String,
        //x400Address                     [3]  ORAddress,
        //directoryName                   [4]  Name,
        //ediPartyName                    [5]  EDIPartyName,
        //uniformResourceIdentifier       [6]  IA5String,
        //iPAddress                       [7]  OCTET STRING,
        //registeredID                    [8]  OBJECT IDENTIFIER}
        //--
        //OtherName ::= SEQUENCE {
        //type-id    OBJECT IDENTIFIER,
        //value      [0] EXPLICIT ANY DEFINED BY type-id }
      
        byte[] essbuf, dgbuf;
        // Compares the signer's certificate-identifier signed attribute with a candidate
        // certificate. The first attribute OID reads its hash algorithm from the attribute and
        // falls back to a default OID when that is absent. The second attribute OID uses a fixed
        // algorithm. With neither attribute present, any certificate is accepted.
        String alg = null;
        Two<Pointer, Integer> dgfound, oiser;
        
        if (si.isSignedAttributePresent("1.2.840.113549.1.9.16.2.47")) {
            essbuf = si.getSignedAttribute("1.2.840.113549.1.9.16.2.47");
            alg = "2.16.840.1.101.3.4.2.1";
            try {
                alg = Ddec.DerGetElementOid(essbuf,"SSSSD");
            } catch (DdecException ex) {
            }
        }
        else if (si.isSignedAttributePresent("1.2.840.113549.1.9.16.2.12")) {
            essbuf = si.getSignedAttribute("1.2.840.113549.1.9.16.2.12");
            alg = "1.3.14.3.2.26";
        } else {
            return (true);
        }
        
        try {
            // Locates the certificate hash of the first certificate identifier; failing to find it
            // means the attribute is corrupted.
            dgfound = Ddec.DerGetElementPtr(essbuf,"SSSosQ");
        } catch (DdecException ex) {
            throw (new DsDataCorruptedException());
        }

        // A non-empty hash decides the match alone: the certificate is hashed with the chosen
        // algorithm and the bytes are compared. An unknown algorithm raises DsAlgorithmException.
        if (dgfound.second != 0) {
            MessageDigestAlg hs = cf.getDigestAlg(alg, null, null);
            if (hs == null) throw (new DsAlgorithmException());
            hs.update (certb);
            dgbuf = hs.getDigest(); 
            return (dgfound.first.CompareTo(dgbuf));
            
        }

        try {
            // Without a hash, the issuer element from the attribute must equal the certificate's
            // issuer DN and the serial must equal its serial. If either element is missing, the
            // result is false.
            oiser = Ddec.DerGetElementPtr(essbuf,"SSSosqSSE4s");
            
            Certificate cert = new Certificate(certb);
            byte[] issuer = cert.getIssuerDN ();
            if (!oiser.first.CompareTo(issuer)) return (false);
            
            oiser = Ddec.DerGetElementPtr(essbuf,"SSSosqSsi");
            dgbuf = cert.getSerial ();
            return (oiser.first.CompareTo(dgbuf));
            
        } catch (DdecException ex) {
        }

        return (false);        
    }    
    
    public final boolean isContentAttached() {
        return attachedData;
    } 

    /**
     * Clears CRLs and OCSP responses as well, so getEncoded then omits both the certificate block
     * and the revocation block.
     */
    public final void removeCertificates() {
        certificates.clear ();
        crls.clear ();
        ocsps.clear ();
    }
    
    public final void setContentType(String ctpOid) {
        this.contentTypeOid = ctpOid;
    } 
    
    /**
     * Refused once a hash has been supplied through updateDigest. Data goes only to unsigned slot
     * owners' private-key digests, and sharers get the same result later through
     * calcContentDigests.
     */
    public final void update(byte[] data) throws DsException {
        if ((this.stage & stgHASHFIXED) != 0)
            throw new DsInvalidOperationException();

        this.stage |= stgUPDATE;
        for (int sgc = 0; sgc < signers.size(); sgc++)
        {
            SignerInfo si = signers.get(sgc).info;
            if (si.hasSignature()) continue;    //загруженные SignerInfo
            if (signers.get(sgc).sgDigestIndex != sgc) continue;
            si.privateKey.digestUpdate(data);
        }
        
        // Content accumulates only for attached signatures that are not yet fixed. Example: 3
        // stored bytes plus 2 new bytes give a 5-byte array, with the new data copied at offset 3;
        // for null content the data lands at offset 0.
        if (!attachedData || (this.stage & stgDATAFIXED) != 0)
            return;
        
        if (this.content == null) {
            this.content = new byte[data.length];
            
        } else {
            byte[] joined = new byte[content.length + data.length];
            System.arraycopy(content, 0, joined, 0, content.length);
            this.content = joined;
        }
        System.arraycopy(data, 0, this.content, this.content.length - data.length, data.length);
    }

    /**
     * Accepts a precomputed hash only for detached data and only before any update call. A null
     * alg applies the hash to every unsigned slot owner, and otherwise only to owners whose digest
     * OID equals alg. The return value tells whether any signer took the hash.
     */
    public final boolean updateDigest(byte[] digest, String alg) throws DsException {
        if (attachedData)
            throw new DsInvalidOperationException();
        if ((this.stage & stgUPDATE) != 0)
            throw new DsInvalidOperationException();    //данные уже поступали через update

        this.stage |= stgHASHFIXED;
        boolean updated = false;

        for (int sgc = 0; sgc < signers.size(); sgc++)
        {
            SignerInfo si = signers.get(sgc).info;
            if (si.hasSignature()) continue;    //загруженные SignerInfo
            if (signers.get(sgc).sgDigestIndex != sgc) continue;

            if (alg == null || alg.equals(si.getDigestOid()))
            {
                signers.get(sgc).digest = digest.clone();
                signers.get(sgc).digestSize = digest.length;
                signers.get(sgc).hasOutsrcDigest = true;
                updated = true;
            }            
        }

        return (updated);
    }    
    
    /**
     * Returns false when there are no signers or when any signer fails; it needs verifyBegin and
     * data first, because verifySigner checks the stage.
     */
    public final boolean verifyAll() throws DsException {
        if (signers.isEmpty()) {
            return false;
        }
        
        for (int i = 0; i < signers.size(); i++) {
            if (verifySigner(i) == null) return false;
        }
        
        return true;
    }    
    
    public final void verifyBegin
    (
      CryptoAlgorithmFactory factory
    , CertificateFinder finder
    ) 
      throws DsInvalidOperationException
    , CertificateException 
    , DsDataCorruptedException 
    , DsDataNotFoundException 
    , DsInvalidParamException
    , DsAlgorithmException
   {
        // Resets all per-signer verification state and clears the data-received and data-fixed
        // bits, so verification can start over.
        Iterator<CmsSignerInfo> i = signers.iterator ();
        
        while (i.hasNext())
        {
            CmsSignerInfo csi = i.next();
            csi.verifierAlg = null;
            csi.digestAlg = null;
            csi.vfDigestIndex = -1;     // индекс подписи, digest которой используется (равен индексу текущей подписи если хэш  посчитан и текущий)
            csi.digestSize = 0;
        }
        stage &= ~(stgVFFIXED | stgVFUPDATE);
        
        i = signers.iterator ();
        while (i.hasNext())
        {
            SignerInfo si = i.next ().info;
            if (si.getCertificate () == null) {
                byte[] idx = si.getSignerIdentifier ();
                byte[] cert = null;

                //IssuerAndSerialNumber
                
                if (idx[0] == 0x30) {
                    cert = findLocalCertificate(0, idx);
                    if (cert == null && finder != null) cert = finder.findCertificate(0, idx);
                    
                } else {
                    // subjectKeyIdentifier: пропускаем заголовок
                    int idx_sub = 2;
                    // Skips the header in front of the key identifier. A primitive tag such as
                    // 0x80 has a 2-byte tag and length, while a constructed tag such as 0xA0 wraps
                    // an inner OCTET STRING, so 4 bytes are skipped. Both sizes hold only for
                    // single-byte lengths.
                    if ((idx[0] & 0x20) != 0) {
                        idx_sub = 4;
                    }
                    byte[] ski = new Pointer(idx).Next(idx_sub).Copy(idx.length - idx_sub);
                    
                    cert = findLocalCertificate(1, ski);
                    if (cert == null && finder != null) cert = finder.findCertificate(1, ski);                    
                }

                if (cert != null) {
                    // A found certificate is attached only when it also agrees with the signed
                    // certificate-identifier attribute; otherwise the signer ends with status 2.
                    if (isCertIdMatch (factory, si, cert)) {
                        si.setCertificateData (cert);                        
                    }
                }                
                
            }
        }        
        
        // статусы: 0 - верна, 1 - не проверена, 2 - сертификат не найден, 4 - неподдерживаемый алгоритм, 5 - подпись неверна
        for (int sgc = 0; sgc < signers.size(); sgc++)
        {
            SignerInfo si = signers.get(sgc).info;
            if (si.getCertificate() == null)
            {
                si.verificationStatus = 2;
            } else {
                CmsSignerInfo csi = signers.get(sgc);
                csi.verifierAlg = factory.getVerifierAlg(si.getDigestOid(), si.getDigestParams(), si.getSignatureOid(), si.getSignatureParams(), si.getCertificate());
                if (csi.verifierAlg == null) {
                    si.verificationStatus = 4;
                } else {
                    // Without signed attributes, the verifier hashes the content itself, so no
                    // separate digest is set up.
                    if (!si.hasSignedAttributes()) {
                        csi.vfDigestIndex = -1;
                        si.verificationStatus = 1;

                    } else {
                        MessageDigestAlg digestAlg = factory.getDigestAlg(si.getDigestOid(), si.getDigestParams(), si.getCertificate());
                        if (digestAlg == null) {
                            si.verificationStatus = 4;                            
                        } else {
                            csi.digestAlg = digestAlg;
                            csi.vfDigestIndex = sgc;
                            
                            // Reuses the first earlier signer that owns an equal digest algorithm.
                            // Dropping this signer's digestAlg means the data is hashed only once.
                            for (int sgc2 = 0; sgc2 < sgc; sgc2++) {
                                if (signers.get(sgc2).vfDigestIndex == sgc2) {
                                    MessageDigestAlg another = signers.get(sgc2).digestAlg;

                                    if (this.digestAlgIsEqual (digestAlg.getOid()
                                            , digestAlg.getParams()
                                            , another.getOid()
                                            , another.getParams())) {
                                        csi.digestAlg = null;
                                        csi.vfDigestIndex = sgc2;
                                        break;
                                    }                                    
                                }
                            }
                            
                            si.verificationStatus = 1;
                        }                        
                    }
                }
            }
        }

        stage |= stgVFBEGIN;
        // Attached content is fed at once and then fixed, so verifySigner can follow directly and
        // any later verifyUpdate is refused.
        if (attachedData) {
            verifyUpdate(content);
            stage |= stgVFFIXED | stgVFUPDATE;
        }        
        
    }

    /**
     * Верифицирует подпись с указанным индексом
     * @param signerId индекс подписчика
     * @return не null если подпись верна
     */
    public final SignerInfo verifySigner(int signerId) throws DsException {
        // Requires that data has arrived. Fixing the stage here forbids further verifyUpdate
        // calls, since the digests are about to be finalized.
        if ((stage & stgVFUPDATE) == 0) {
            throw new DsInvalidOperationException();
        }
        stage |= stgVFFIXED;
        
        if (signerId >= signers.size()) return null;
        CmsSignerInfo csi = signers.get(signerId);
        
        // A status already decided is returned without verifying again: status 0 yields the
        // SignerInfo and every other status yields null.
        if (csi.info.verificationStatus != 1) {
            if (csi.info.verificationStatus != 0) {
                return null;
            }
            return (csi.info);
        }
        
        byte[] signature = csi.info.getSignature ();
        if (csi.vfDigestIndex == -1) {
            if (!csi.verifierAlg.verify (signature)) {
                csi.info.verificationStatus = 5;
            } else {
                csi.info.verificationStatus = 0;
            }
        } else {
            CmsSignerInfo sig = signers.get(csi.vfDigestIndex);
            // The owning signer's digest is finalized only once, and its size and bytes are cached
            // so every sharing signer compares against the same value.
            if (sig.digestSize == 0) {
                byte[] rv = sig.digestAlg.getDigest();
                if (rv.length > 64) {
                    throw new DsException(DsException.ERR_INVALID_FUNCTION);
                }
                sig.digestSize = rv.length;
                sig.digest = rv.clone();
            } 
            
            // The status is preset to failed, so each early return on an attribute mismatch leaves
            // the signer marked as a bad signature.
            csi.info.verificationStatus = 5;
            
            try {
                byte[] digestAttr = csi.info.getSignedAttribute(OID_MESSAGE_DIGEST);
                // The stored attribute is a 2-byte OCTET STRING header plus the digest, so its
                // length must be exactly the digest size plus 2. Example: a 32-byte digest needs
                // 34 bytes.
                if (digestAttr.length != sig.digestSize + 2) return null;
                boolean fail = !new Pointer(digestAttr).Next(2).CompareTo(sig.digest);
                if (fail) return null;
                
                byte[] contentTypeAttr = csi.info.getSignedAttribute(OID_CONTENT_TYPE);
                byte[] contentTypeEnc = Ddec.DerEncodeOid (contentTypeOid);
                fail = !new Pointer(contentTypeAttr).CompareTo(contentTypeEnc); 
                if (fail) return null;
                
            } catch (Exception ex) {
                return null;
            }
            
            // With signed attributes, the signature covers their encoding and not the content; the
            // content is bound only through the message-digest check above.
            byte[] signedBuf = csi.info.getSignedAttributes ();

            csi.verifierAlg.update(signedBuf);
            if (!csi.verifierAlg.verify (signature)) {
                csi.info.verificationStatus = 5;
            } else {
                csi.info.verificationStatus = 0;
            }

        }
        
        // A successful check can still be turned into a failure by the subclass hook.
        if (csi.info.verificationStatus == 0) {
            csi.info.verificationStatus = afterVerificationSuccess (csi);
        }
        
        if (csi.info.verificationStatus != 0) {
            return null;
        }
        
        return (csi.info);
    }

    public final void verifyUpdate(byte[] data) throws DsInvalidOperationException {
        // Allowed only after verifyBegin and before the first verifySigner or the automatic
        // feeding of attached content.
        if ((stage & stgVFBEGIN) == 0 || (stage & stgVFFIXED) != 0) {
            throw new DsInvalidOperationException();
        }
        stage |= stgVFUPDATE;

        for (int sgc = 0; sgc < signers.size(); sgc++)
        {
            CmsSignerInfo csi = signers.get(sgc);
            // Signers whose status is already decided are ignored. Data goes straight to the
            // verifier when there are no signed attributes, and to the digest when the signer owns
            // it. Sharing signers are skipped because their owner receives the same bytes.
            if (csi.info.verificationStatus != 1) continue;
            if (csi.vfDigestIndex == -1)  {
                csi.verifierAlg.update(data);
                
                
            } else if (csi.vfDigestIndex == sgc) {
                csi.digestAlg.update(data);
            }
        }
    }
}
