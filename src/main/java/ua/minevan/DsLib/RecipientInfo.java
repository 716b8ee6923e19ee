/*
 * Represents one recipient entry of an enveloped message, built either from a recipient
 * certificate for encoding or from received DER bytes for decryption. In the certificate mode,
 * getRecipientIdentifier derives and caches an identifier, and getEncoded writes a key-transport
 * entry when the wrap algorithm has no ephemeral key and a key-agreement entry otherwise. In the
 * parsed mode, the constructor extracts the identifier. decryptSessionKey later pulls the wrapped
 * key, the wrap algorithm and its parameters from the stored bytes and passes them to the private
 * key. For key agreement it also resolves the originator key, either inline or from a located
 * originator certificate.
 */
package ua.minevan.DsLib;

import java.util.ArrayList;

import ua.minevan.DsLib.Algorithms.KeyWrapAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;

public class RecipientInfo
{
    /**
     * Builds a recipient for encoding: rid and encoded stay null, so getRecipientIdentifier and
     * getEncoded derive them from the parsed certificate; a malformed certificate fails here with
     * CertificateException.
     */
    public RecipientInfo(byte[] certData, int reserved) throws CertificateException
    {
        cert = new Certificate(certData);
        originatorCertFinder = null;
        attachedCerts = null;
        originatorCert = null;
    }

    /**
     * Parses a received entry. cert stays null, so getCertificate throws and
     * getRecipientIdentifier returns only the parsed rid. The finder and attached list are kept
     * for the originator lookup in decryptSessionKey.
     */
    public RecipientInfo(byte[] encoded,CertificateFinder originatorCertFinder, ArrayList<Certificate> attachedCerts)
            throws DsDataCorruptedException
    {
        cert = null;
        this.originatorCertFinder = originatorCertFinder;
        this.attachedCerts = attachedCerts;
        originatorCert = null;

        // encoded must be non-empty. A leading 0x30 (SEQUENCE) is handled as the key-transport
        // form, and any other first byte as the tagged key-agreement form.
        if(encoded[0] == 0x30)
        {
            try
            {
                rid = Ddec.DerGetElementBuf(encoded,"Six");
            }
            catch(DdecException ex)
            {
                throw new DsDataCorruptedException();
            }
            // A key identifier read as implicit [0] (0x80) is retagged as OCTET STRING (4), the
            // same form getRecipientIdentifier builds from a certificate.
            if(rid[0] == (byte)0x80)
                rid[0] = 4;
        }
        else
        {
            try
            {
                rid = Ddec.DerGetElementBuf(encoded,"E1ie0oe1sSSx");
            }
            catch(DdecException ex)
            {
                throw new DsDataCorruptedException();
            }
            // A result that is not an issuer-and-serial SEQUENCE still has a wrapper around it, so
            // the inner element is extracted from it.
            if(rid[0] != 0x30)
            {
                try
                {
                    rid = Ddec.DerGetElementBuf(rid,"E0q");
                }
                catch(DdecException ex)
                {
                    throw new DsDataCorruptedException();
                }
            }
        }
        // A non-empty encoded is what getEncoded returns unchanged and what decryptSessionKey
        // requires.
        this.encoded = encoded;
    }

    public final byte[] decryptSessionKey(PrivateKey pk)
            throws DsException
    {
        String wrapAlg = null;
        String eAlg = null;
        byte[] wrapParams = null;
        byte[] ukm = null;
        byte[] encryptedKey = null;
        byte[] originatorKey = null;

        // Only parsed recipients can decrypt; a certificate-built instance has no encoded bytes
        // and throws here.
        if(encoded == null || encoded.length == 0)
            throw new DsInvalidOperationException();

        // Key transport: only the encrypted key is mandatory. The algorithm and its parameters are
        // optional and stay null if absent, and null is passed for originator algorithm,
        // originator key and ukm.
        if(encoded[0] == 0x30)
        {
            try
            {
                encryptedKey = Ddec.DerGetElementBuf(encoded,"SixsQ");
            }
            catch(DdecException ex)
            {
                throw new DsDataCorruptedException();
            }
            try
            {
                wrapAlg = Ddec.DerGetElementOid(encoded,"SixSD");
            }
            catch(DdecException ignored)
            {
            }
            try
            {
                wrapParams = Ddec.DerGetElementBuf(encoded,"SixSdx");
            }
            catch(DdecException ignored)
            {
            }
            return pk.decryptSessionKey(wrapAlg,wrapParams,encryptedKey,null,null,null);
        }

        try
        {
            // Key agreement: the wrapped key is required, so a failure to read it is reported as
            // corrupted data.
            encryptedKey = Ddec.DerGetElementBuf(encoded,"E1ie0oe1sSSxQ");
        }
        catch(DdecException ex)
        {
            throw new DsDataCorruptedException();
        }

        // key encryption algorithm and user keying material
        try
        {
            wrapAlg =  Ddec.DerGetElementOid(encoded,"E1ie0oe1SD");
        }
        catch(DdecException ignored) {}

        try
        {
            wrapParams = Ddec.DerGetElementBuf(encoded,"E1ie0oe1Sdx");
        }
        catch(DdecException ignored) {}

        try
        {
            // User keying material is optional and stays null when absent.
            ukm = Ddec.DerGetElementBuf(encoded,"E1ie0E1Q");
        }
        catch(DdecException ignored) {}

        // originator parameters
        if(Ddec.DerIsElementPresent(encoded,"E1iE0E1SD"))
        {
            try
            {
                eAlg = Ddec.DerGetElementOid(encoded,"E1iE0E1SD");
                originatorKey = Ddec.DerGetElementBuf(encoded,"E1iE0E1sG");
            }
            catch(DdecException ex)
            {
                throw new DsDataCorruptedException();
            }
        }
        else
        {
            // Otherwise the originator is named by an identifier whose certificate must be
            // located; a missing identifier counts as corrupt data.
            byte[] id = Ddec.TryGetElementBuf(encoded,"E1iE0x");
            if(id == null)
                throw new DsDataCorruptedException();
            // Same retagging as in the constructor, so an implicit key identifier is looked up in
            // its OCTET STRING form.
            if(id[0] == (byte)0x80)
                id[0] = 4;
            // Attached certificates are searched before the finder; with no certificate found,
            // decryption fails with data-not-found.
            byte[] certData = findOriginatorCert(id);
            if(certData == null)
                throw new DsDataNotFoundException("Originator certificate");
            // Kept so getOriginatorCertificate can return it; for an inline originator key it
            // stays null.
            originatorCert = new Certificate(certData);
            eAlg = originatorCert.getPublicKeyAlgOid();
            originatorKey = originatorCert.getPublicKey();
        }

        return pk.decryptSessionKey(wrapAlg, wrapParams, encryptedKey, eAlg, originatorKey, ukm);
    }

    /**
     * Writes the key-agreement choice [1] with version 3. It contains the ephemeral public key
     * under the recipient certificate's key algorithm OID with NULL parameters, an optional ukm,
     * the wrap algorithm and one recipient encrypted key. The wrap algorithm must already hold its
     * ephemeral key, OID and wrapped key.
     */
    void encodeKeyAgree(DerEncoder encoder, KeyWrapAlg wrapAlg)
            throws CertificateException, DsInvalidOperationException
    {
        encoder.SpecificBegin((byte)0xA1); // begin KeyAgreeRecipientInfo
        encoder.addInteger(3);             // version

        encoder.SpecificBegin((byte)0xA0); // begin OriginatorIdentifierOrKey
        encoder.SpecificBegin((byte)0xA1); // begin OriginatorPublicKey
        encoder.SeqBegin();
        encoder.addOid(cert.getPublicKeyAlgOid());
        encoder.addNull();
        encoder.SeqEnd();
        // The ephemeral key is written as a BIT STRING with zero unused bits.
        encoder.addBitstring(wrapAlg.getEphemeralKey(),wrapAlg.getEphemeralKey().length,0);
        encoder.SpecificEnd();  // end OriginatorPublicKey
        encoder.SpecificEnd();  // end OriginatorIdentifierOrKey

        // ukm is written under explicit tag [1] only when the wrap algorithm produced one.
        if(wrapAlg.getUkm() != null)    // ukm
        {
            encoder.SpecificBegin(0xA1);
            encoder.addOctets(wrapAlg.getUkm());
            encoder.SpecificEnd();
        }

        encoder.SeqBegin();             // begin keyEncryptionAlgorithm
        encoder.addOid(wrapAlg.getOid());
        encoder.addDerParams(wrapAlg.getParams());
        encoder.SeqEnd();               // end keyEncryptionAlgorithm

        // recipientEncryptedKeys
        encoder.SeqBegin();
        encoder.SeqBegin();
        byte[] id = getRecipientIdentifier();
        // An issuer-and-serial SEQUENCE is written as is; a key-identifier OCTET STRING is wrapped
        // in [0].
        if(id[0] == 0x30)
        {
            encoder.addObject(id);
        }
        else
        {
            encoder.SpecificBegin((byte)0xA0);
            encoder.addObject(id);
            encoder.SpecificEnd();
        }
        encoder.addOctets(wrapAlg.getWrappedKey());
        encoder.SeqEnd();
        encoder.SeqEnd();             // end recipientEncryptedKeys

        encoder.SpecificEnd(); // end KeyAgreeRecipientInfo
    }

    /**
     * Writes a key-transport entry: version 0 with issuer and serial, or version 2 with the key
     * identifier under implicit [0].
     */
    void encodeKeyTrans(DerEncoder encoder, KeyWrapAlg wrapAlg)
            throws DsInvalidOperationException, CertificateException
    {
        encoder.SeqBegin(); 	          // begin KeyTransRecipientInfo
        byte[] recipientID = getRecipientIdentifier();
        if(recipientID[0] == 0x30)
        {
            // version 0
            encoder.addInteger(0);
            encoder.addObject(recipientID);
        }
        else
        {
            // version 2
            encoder.addInteger(2);
            // Drops the two-byte OCTET STRING tag and length and re-emits the content with tag
            // 0x80. For example, a 22-byte identifier 04 14 followed by 20 key-id bytes yields 20
            // content bytes.
            int len = recipientID.length - 2;
            byte[] objData = new byte[len];
            System.arraycopy(recipientID,2,objData,0,len);
            encoder.addSpecific((byte)0x80,objData);
        }

        encoder.SeqBegin();           // keyEncryptionAlgorithm
        encoder.addOid(wrapAlg.getOid());
        encoder.addDerParams(wrapAlg.getParams());
        encoder.SeqEnd();

        encoder.addOctets(wrapAlg.getWrappedKey());
        encoder.SeqEnd();             // end KeyTransRecipientInfo
    }

    /**
     * Returns the first attached certificate whose identifier matches id. Failing that it returns
     * the finder's result, and null when there is no finder.
     */
    byte[] findOriginatorCert(byte[] id)
            throws DsException
    {
        if(attachedCerts != null)
        {
            for(Certificate cert : attachedCerts)
            {
                if(cert.isMyIdentifier(id))
                    return cert.getEncoded();
            }
        }

        if(originatorCertFinder != null)
        {
            // Finder mode 0 receives the whole issuer-and-serial SEQUENCE; mode 1 receives only
            // the key-identifier bytes, past the two-byte header.
            if(id[0] == 0x30)
                return originatorCertFinder.findCertificate(0,id);

            Pointer ptr = new Pointer(id);
            return originatorCertFinder.findCertificate(1, ptr.Next(2).Copy(id.length - 2));
        }

        return null;
    }

    /**
     * Only certificate-built recipients hold a certificate; parsed ones throw.
     */
    public final Certificate getCertificate()
            throws DsInvalidOperationException
    {
        if(cert == null)
            throw new DsInvalidOperationException();
        return cert;
    }

    /**
     * Parsed bytes are returned unchanged and wrapAlg is ignored. Otherwise an ephemeral key
     * selects key agreement and its absence selects key transport.
     */
    public final byte[] getEncoded(KeyWrapAlg wrapAlg)
            throws DsInvalidOperationException, CertificateException
    {
        if(encoded != null && encoded.length != 0)
            return encoded;

        DerEncoder encoder = new DerEncoder();
        if(wrapAlg.getEphemeralKey() == null)
        {
            encodeKeyTrans(encoder,wrapAlg);
        }
        else {
            encodeKeyAgree(encoder,wrapAlg);
        }
        return encoder.getEncoded();
    }

    public final Certificate getOriginatorCertificate()
    {
        return originatorCert;
    }

    /**
     * Lazily builds and caches the identifier. It is a subject key identifier OCTET STRING unless
     * issuer-and-serial is preferred or the certificate has none, in which case it is a SEQUENCE
     * of issuer DN and serial. Once cached, later preference changes have no effect.
     */
    public final byte[] getRecipientIdentifier()
            throws DsInvalidOperationException, CertificateException
    {
        if(rid == null || rid.length == 0)
        {
            if(cert == null)
                throw new DsInvalidOperationException();
            DerEncoder encoder = new DerEncoder();
            if(!preferIssuerSN)
            {
                byte[] id = cert.getSubjectKeyIdentifier();
                if(id != null)
                {
                    encoder.addOctets(id);
                    rid = encoder.getEncoded();
                    return rid;
                }
            }
            encoder.SeqBegin();
            encoder.addObject(cert.getIssuerDN());
            encoder.addObject(cert.getSerial());
            encoder.SeqEnd();
            rid = encoder.getEncoded();
        }
        return rid;
    }

    /**
     * Takes effect only if called before the identifier is first built, including the build
     * triggered by getEncoded.
     */
    public void setPreferIdIssuerSN(boolean value)
    {
        preferIssuerSN = value;
    }

    /**
     * Used only during decryption to look up the originator certificate; when null, only
     * attachedCerts are searched.
     */
    CertificateFinder originatorCertFinder;
    ArrayList<Certificate> attachedCerts = new ArrayList<Certificate>();
    Certificate originatorCert;
    /**
     * Non-empty only for parsed entries; it decides the path taken by getEncoded and
     * decryptSessionKey.
     */
    byte[] encoded;
    /**
     * Cached recipient identifier: either an issuer-and-serial SEQUENCE or a key-identifier OCTET
     * STRING.
     */
    byte[] rid;
    Certificate cert;
    boolean preferIssuerSN = false;
};
