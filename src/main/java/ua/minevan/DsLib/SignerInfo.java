/*
 * Holds one signer of a signed message, created either with a certificate and private key for
 * signing or from received DER. For signing, callers add signed attributes. ensureSigned, which
 * getEncoded also calls, then signs the sorted and cached SET OF attributes with the private key,
 * and getEncoded writes the full entry. For parsed entries the constructor keeps the identifier,
 * algorithms, attributes and signature as found. While a private key is set, the algorithm OIDs
 * and parameters come from it rather than from the parsed fields.
 */
package ua.minevan.DsLib;

import java.util.ArrayList;
import java.util.Arrays;

import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;

public class SignerInfo
{
    /**
     * Signing mode: no signature yet and the algorithm fields stay null because the getters read
     * them from the key. Version 1 matches the issuer-and-serial identifier that
     * getSignerIdentifier builds.
     */
    public SignerInfo(byte[] certData, PrivateKey key)
            throws CertificateException
    {
        privateKey = key;
        signaturePresent = false;
        digestOid = null;
        digestParam = null;
        signatureOid = null;
        signatureParam = null;
        version = 1;
        verificationStatus = 1;
        cert = new Certificate(certData);
    }

    /**
     * Parsing mode: signaturePresent is true, so ensureSigned does nothing and addSignedAttribute
     * is refused. The identifier, both algorithm OIDs and the signature are required; parameters
     * and both attribute sets are optional.
     */
    public SignerInfo(byte[] encoded)
            throws DsDataCorruptedException
    {
        privateKey = null;
        signaturePresent = true;
        digestOid = null;
        signatureOid = null;
        version = 1;
        verificationStatus = 1;

        try
        {
            sid = Ddec.DerGetElementBuf(encoded,"Six");
        }
        catch(DdecException ex)
        {
            throw new DsDataCorruptedException();
        }
        // A key identifier read as implicit [0] is retagged as OCTET STRING and marks version 3;
        // issuer-and-serial keeps version 1.
        if(sid[0] == (byte)0x80)
        {
            sid[0] = 4;
            version = 3;
        }

        digestOid = newDerOid(encoded,"SixSD");
        if(digestOid == null)
            throw new DsDataCorruptedException();
        digestParam = newDerData(encoded,"SixSdx");

        // Signed attributes are optional: when absent the exception is swallowed, signedAttrs
        // stays empty and encodedSignedAttrs stays null.
        try
        {
            // The received set is cached as well as split, so getSignedAttributes returns these
            // bytes for verification instead of re-sorting and re-encoding them.
            encodedSignedAttrs = Ddec.DerGetElementBuf(encoded,"Sixse0");
            encodedSignedAttrs[0] = 0x31;   //convert [0] to SET OF

            Ddec.DerSearchRec rec = Ddec.DerFindFirstElement(encodedSignedAttrs,"U");
            while(rec != null)
            {
                signedAttrs.add(rec.der.Copy(rec.size));
                rec = Ddec.DerFindNextElement(rec);
            }
        }
        catch(DdecException ignored)
        {
        }

        signatureOid = newDerOid(encoded,"Sixsoe0SD");
        if(signatureOid == null)
            throw new DsDataCorruptedException();
        signatureParam = newDerData(encoded,"Sixsoe0Sdx");

        try
        {
            signature = Ddec.DerGetElementBuf(encoded,"Sixsoe0sQ");
        }
        catch(DdecException ex)
        {
            throw new DsDataCorruptedException();
        }

        // Unsigned attributes are optional; each one found is appended in received order.
        Ddec.DerSearchRec rec = Ddec.DerFindFirstElement(encoded,"Sixsoe0sqE1");
        while(rec != null)
        {
            unsignedAttrs.add(rec.der.Copy(rec.size));
            rec = Ddec.DerFindNextElement(rec);
        }
    }

    //--- Public part
    public final Certificate getCertificate()
    {
        return cert;
    }

    /**
     * Signs first when needed, which may call the private key. It then writes the version,
     * identifier, digest algorithm, signed attributes under tag 0xA0, signature algorithm and
     * signature, plus unsigned attributes under [1] when there are any.
     */
    public final byte[] getEncoded()
            throws DsException
    {
        ensureSigned();

        DerEncoder encoder = new DerEncoder();
        encoder.SeqBegin();///Begin SignerInfo
        encoder.addInteger(getVersion()); // version

        // sid
        byte[] id = getSignerIdentifier();
        // A key identifier loses its two-byte OCTET STRING header and is re-emitted as implicit
        // [0] (0x80).
        if(id[0] == 0x30)
        {
            encoder.addObject(id);
        }
        else
        {
            int len = id.length -2;
            byte[] objData = new byte[len];
            System.arraycopy(id,2,objData,0,len);
            encoder.addSpecific((byte)0x80,objData);
        }

        // digestAlgorithm
        encoder.SeqBegin();
        encoder.addOid(getDigestOid());
        encoder.addDerParams(getDigestParams());
        encoder.SeqEnd();

        // Uses the same cached bytes that ensureSigned signed, so the encoded attributes match the
        // signature.
        byte[] sAttrs = hasSignedAttributes() ? getSignedAttributes() : null;
        if(sAttrs != null)
           encoder.addObjectImplicit((byte)0xA0,sAttrs);

        // signatureAlgorithm
        encoder.SeqBegin();
        encoder.addOid(getSignatureOid());
        encoder.addDerParams(getSignatureParams());
        encoder.SeqEnd();

        // signature
        encoder.addOctets(signature);

        if(!unsignedAttrs.isEmpty())
        {
            encoder.SpecificBegin((byte)0xA1);
            for(byte[] attr : unsignedAttrs)
            {
                encoder.addObject(attr);
            }
            encoder.SpecificEnd();
        }

        encoder.SeqEnd();//End SignerInfo
        return encoder.getEncoded();
    }

    /**
     * Signs at most once: the encoded signed attributes go to the private key and its result is
     * stored. With no signed attributes, getSignedAttributes throws data-not-found and nothing is
     * signed.
     */
    public final void ensureSigned()
            throws DsException
    {
        if(!signaturePresent)
        {
            byte[] sAttrs = getSignedAttributes();
            privateKey.signatureUpdate(sAttrs);
            signature = privateKey.signatureGet();
            signaturePresent = true;
        }
    }

    public final byte[] getSignature()
            throws DsInvalidOperationException
    {
        if(!signaturePresent)
            throw new DsInvalidOperationException();
        return signature;
    }

    /**
     * While a private key is set, its algorithm takes precedence over any parsed value; the
     * parameter and digest getters follow the same rule.
     */
    public final String getSignatureOid()
    {
        if(privateKey != null)
            return privateKey.getSignatureOid();
        return signatureOid;
    }

    public final byte[] getSignatureParams()
    {
        if(privateKey != null)
            return privateKey.getSignatureParams();
        return signatureParam;
    }

    /**
     * Built from the certificate only when no identifier was parsed, and always as
     * issuer-and-serial, matching version 1.
     */
    public final byte[] getSignerIdentifier()
            throws DsInvalidOperationException, CertificateException
    {
        if(sid == null)
        {
            if(cert == null)
                throw new DsInvalidOperationException();
            DerEncoder encoder = new DerEncoder();
            encoder.SeqBegin();
            encoder.addObject(cert.getIssuerDN());
            encoder.addObject(cert.getSerial());
            encoder.SeqEnd();
            sid = encoder.getEncoded();
        }
        return sid;
    }

    public final int getVerificationStatus()
    {
        return verificationStatus;
    }

    public final int getVersion()
    {
        return version;
    }

    public final boolean hasSignature()
    {
        return signaturePresent;
    }

    /**
     * Replaces only the certificate; an already cached signer identifier is not rebuilt.
     */
    public final void setCertificateData(byte[] certData)
        throws CertificateException
    {
        cert = new Certificate(certData);
    }

    //--- SignedAttributes

    public final byte[] getDigestParams()
    {
        if(privateKey != null)
            return privateKey.getDigestParams();
        return digestParam;
    }

    public final String getDigestOid()
    {
        if(privateKey != null)
            return privateKey.getDigestOid();
        return digestOid;
    }

    /**
     * Rejected once a signature exists. Builds a SEQUENCE of the OID and a one-element SET holding
     * value with its size. For the two OIDs in CT and MD, an existing entry with that OID is
     * replaced in place; any other OID is appended even when already present.
     */
    public final void addSignedAttribute(String oid, byte[] value, int size)
            throws DsInvalidOperationException, DsInvalidParamException
    {
        // Following OIDs (encoded) are used to find duplicate attribute
        byte[] CT = {(byte)0x06,
                (byte)0x09,
                (byte)0x2A,
                (byte)0x86,
                (byte)0x48,
                (byte)0x86,
                (byte)0xF7,
                (byte)0x0D,
                (byte)0x01,
                (byte)0x09,
                (byte)0x03};
        byte[] MD = {(byte)0x06,
                (byte)0x09,
                (byte)0x2A,
                (byte)0x86,
                (byte)0x48,
                (byte)0x86,
                (byte)0xF7,
                (byte)0x0D,
                (byte)0x01,
                (byte)0x09,
                (byte)0x04};

        if(signaturePresent)
            throw new DsInvalidOperationException();

        byte[] encodedOid = Ddec.DerEncodeOid(oid);
        if(encodedOid == null)
            throw new DsInvalidParamException();

        int duplicatePos = -1;
        if(new Pointer(encodedOid).CompareTo(CT) || new Pointer(encodedOid).CompareTo(MD))
        {
            for(int i = 0; i < signedAttrs.size(); i++)
            {
                byte[] attr = signedAttrs.get(i);
                byte[] encodedOid2 = null;
                try
                {
                    encodedOid2 = Ddec.DerGetElementBuf(attr,"Sd");
                }
                catch(DdecException ex) {}
                if(new Pointer(encodedOid).CompareTo(encodedOid2))
                {
                    duplicatePos = i;
                    break;
                }
            }
        }

        DerEncoder encoder = new DerEncoder();
        encoder.SeqBegin();
        encoder.addObject(encodedOid,encodedOid.length);
        encoder.SetBegin();
        encoder.addObject(value,size);
        encoder.SetEnd();
        encoder.SeqEnd();

        // Drops the cached SET OF so the next getSignedAttributes re-sorts and re-encodes the
        // list, including this attribute.
        encodedSignedAttrs = null;
        if(duplicatePos < 0)
        {
            signedAttrs.add(encoder.getEncoded());
        }
        else
        {
            signedAttrs.set(duplicatePos, encoder.getEncoded());
        }
    }

    public final byte[] getSignedAttribute(String oid)
            throws DsDataNotFoundException, DsInvalidParamException
    {
        return getEncodedAttribute(signedAttrs, oid);
    }
    public final boolean hasSignedAttributes()
    {
        return !signedAttrs.isEmpty();
    }
    /**
     * A not-found lookup becomes false, but an OID that cannot be encoded still throws
     * DsInvalidParamException.
     */
    public final boolean isSignedAttributePresent(String oid)
            throws DsInvalidParamException
    {
        try
        {
            getSignedAttribute(oid);
        }
        catch(DsDataNotFoundException ex)
        {
            return false;
        }
        return true;
    }
    public final byte[] getSignedAttributes()
            throws DsDataNotFoundException
    {
        // An empty list is an error rather than an empty SET, so ensureSigned cannot sign without
        // signed attributes.
        if(signedAttrs.isEmpty())
            throw new DsDataNotFoundException();
        // Built once and cached until an attribute is added, so signing and encoding see the
        // same bytes. DER puts the members of a SET OF in ascending order of their encodings.
        if(encodedSignedAttrs == null)
        {
            // Unsigned byte comparison gives DER order. For example, an attribute starting 30 0D
            // sorts before one starting 30 81 because 0x0D < 0x81, while a signed comparison would
            // put 0x81 (-127) first. The sort reorders signedAttrs in place.
            signedAttrs.sort(Arrays::compareUnsigned);
            DerEncoder encoder = new DerEncoder();
            encoder.SetBegin();
            for(byte[] attr : signedAttrs)
            {
                encoder.addObject(attr);
            }
            encoder.SetEnd();
            encodedSignedAttrs = encoder.getEncoded();
        }
        return encodedSignedAttrs;
    }

    //--- UnsignedAttributes

    public final void addUnsignedAttribute(String oid, byte[] value, int size)
    {
        DerEncoder encoder = new DerEncoder();
        encoder.SeqBegin();
        encoder.addOid(oid);
        encoder.SetBegin();
        encoder.addObject(value,size);
        encoder.SetEnd();
        encoder.SeqEnd();

        unsignedAttrs.add(encoder.getEncoded());
    }
 
    public final byte[] getUnsignedAttribute(String oid)
        throws DsDataNotFoundException, DsInvalidParamException
    {
        return getEncodedAttribute(unsignedAttrs, oid);
    }

    public final boolean isUnsignedAttributePresent(String oid)
            throws DsInvalidParamException
    {
        try
        {
            getUnsignedAttribute(oid);
        }
        catch(DsDataNotFoundException ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Removes the first attribute with this OID, then appends the new one unless value is null, so
     * a null value deletes the attribute.
     */
    public final void setUnsignedAttribute(String oid, byte[] value, int size)
            throws DsInvalidParamException
    {
        byte[] encodedOid = Ddec.DerEncodeOid(oid);
        if(encodedOid == null)
            throw new DsInvalidParamException();

        int duplicatePos = -1;
        for(int i = 0; i < unsignedAttrs.size(); i++)
        {
            byte[] encodedOid2 = null;
            try
            {
                encodedOid2 = Ddec.DerGetElementBuf(unsignedAttrs.get(i),"Sd");
            }
            catch(DdecException ex) {}
            if(new Pointer(encodedOid).CompareTo(encodedOid2))
            {
                duplicatePos = i;
                break;
            }
        }

        if(duplicatePos >= 0)
            unsignedAttrs.remove(duplicatePos);
        if(value != null)
            addUnsignedAttribute(oid, value, size);
    }

    //--- Private data

    byte[] newDerData(byte[] data, String path)
    {
        // Lookup helper for optional fields: a failed lookup yields null instead of an exception.
        byte[] result = null;
        try
        {
            result = Ddec.DerGetElementBuf(data,path);
        }
        catch(DdecException ignored) {}
        return result;
    }

    /**
     * Same as newDerData but for an OID; the constructor turns null into DsDataCorruptedException
     * where the OID is required.
     */
    String newDerOid(byte[] data, String path)
    {
        String result = null;
        try
        {
            result = Ddec.DerGetElementOid(data,path);
        }
        catch(DdecException ignored) {}
        return result;
    }

    /**
     * Linear search by encoded OID. An attribute whose OID cannot be read is skipped, and a match
     * whose value cannot be read lets the search continue. It returns the value element of the
     * first readable match, throws DsInvalidParamException when the OID cannot be encoded, and
     * throws data-not-found otherwise.
     */
    byte[] getEncodedAttribute(ArrayList<byte[]> attrs,String oid)
            throws DsInvalidParamException, DsDataNotFoundException
    {
        byte[] encodedOid = Ddec.DerEncodeOid(oid);
        if(encodedOid == null)
            throw new DsInvalidParamException();

        for(byte[] attr : attrs)
        {
            byte[] encodedOid2 = null;
            try
            {
                encodedOid2 = Ddec.DerGetElementBuf(attr,"Sd");
            }
            catch(DdecException ex)
            {
                continue;
            }
            if(new Pointer(encodedOid).CompareTo(encodedOid2))
            {
                try
                {
                    return Ddec.DerGetElementBuf(attr,"SdUx");
                }
                catch(DdecException ex) {}
            }

        }
        throw new DsDataNotFoundException();
    }

    public PrivateKey privateKey;
    /**
     * True once a signature exists, whether parsed or produced; it gates addSignedAttribute,
     * ensureSigned and getSignature.
     */
    boolean signaturePresent;
    String digestOid,signatureOid;
    byte[] digestParam,signatureParam;
    byte[] signature;
    byte[] sid;
    /**
     * Cached SET OF signed attributes: set by parsing or by getSignedAttributes, cleared by
     * addSignedAttribute; null means rebuild.
     */
    byte[] encodedSignedAttrs;
    /**
     * 1 for an issuer-and-serial identifier, 3 when the parsed identifier was a key identifier.
     */
    int version;
    public int verificationStatus;
    /**
     * Each entry is one complete attribute SEQUENCE; getSignedAttributes sorts the list in place.
     */
    ArrayList<byte[]> signedAttrs = new ArrayList<byte[]>();
    ArrayList<byte[]> unsignedAttrs = new ArrayList<byte[]>();
    Certificate cert = null;
}
