/*
 * Builds a DER time-stamp request over a message imprint, taken either from a hash given up front
 * or from a digest computed over data passed to update. On its first call getEncoded finishes that
 * digest and drops the digest object, so later update calls fail. It writes version 1, the
 * imprint, and the optional policy, nonce and certificate-request flag. Parsing an existing
 * request is refused.
 */
package ua.minevan.DsLib;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Utils.DerEncoder;

public class TimeStampRequest
{
    /**
     * Streaming mode: the digest comes from the factory for this OID and parameters; a null result
     * means the algorithm is unsupported.
     */
    public TimeStampRequest(String hashOid,byte[] hashParams, CryptoAlgorithmFactory algFactory)
            throws DsAlgorithmException
    {
        this.hashOid = hashOid;
        if(hashParams != null)
            this.hashParams = hashParams;
        reqCert = false;
        digestAlg = algFactory.getDigestAlg(hashOid,hashParams, null);
        if(digestAlg == null)
            throw new DsAlgorithmException();
    }

    /**
     * Precomputed mode: hash must already be the digest for hashOid; update is refused because
     * digestAlg is null.
     */
    public TimeStampRequest(String hashOid,byte[] hashParams,byte[] hash)
    {
        this.hashOid = hashOid;
        if(hashParams != null)
            this.hashParams = hashParams;
        this.hash = hash;
        reqCert = false;
        digestAlg = null;
    }

    public TimeStampRequest(byte[] encoded)
            throws DsInvalidOperationException
    {
        // parsing of encoded requests is not supported
        throw new DsInvalidOperationException();
    }

    //--- Public part
    public final byte[] getEncoded()
    {
        // The digest is finished once and the object cleared, so repeated calls reuse the same
        // hash and update afterwards throws.
        if(digestAlg != null)
        {
            hash = digestAlg.getDigest();
            digestAlg = null;
        }
        DerEncoder encoder = new DerEncoder();
        encoder.SeqBegin();

        // version
        encoder.addInteger(1);
        // messageImprint
        encoder.SeqBegin();
        encoder.SeqBegin();
        encoder.addOid(hashOid);
        // hashParams must already be a complete DER element, since it is written as is.
        if(hashParams != null)
            encoder.addObject(hashParams);
        encoder.SeqEnd();
        encoder.addOctets(hash);
        // After the imprint, reqPolicy is written only for a non-empty OID, the nonce only when
        // set, and certReq only when true.
        encoder.SeqEnd();
        // reqPolicy
        if(policyOid != null && !policyOid.equals(""))
            encoder.addOid(this.policyOid);
        // nonce
        if(nonce != null)
            encoder.addBigintMSB(nonce);
        // certReq
        if(reqCert)
            encoder.addBool(reqCert);
        encoder.SeqEnd();
        return encoder.getEncoded();
    }

    public final void reqCertificate(boolean bFlag)
    {
        reqCert = bFlag;
    }

    public final void setNonce(byte[] value)
    {
        nonce = value;
    }

    public final void setPolicy(String value)
    {
        policyOid = value;
    }

    /**
     * Valid only in streaming mode and only before getEncoded; otherwise it throws.
     */
    public final void update(byte[] data)
            throws DsInvalidOperationException
    {
        if(digestAlg == null)
            throw new DsInvalidOperationException();
        digestAlg.update(data);
    }

    //--- Private data
    String hashOid;
    byte[] hashParams;
    /**
     * Non-null only while digesting is still possible; getEncoded clears it.
     */
    MessageDigestAlg digestAlg;
    byte[] hash;
    String policyOid;
    byte[] nonce;
    boolean reqCert;
}
