package ua.minevan.DsLib;

import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * class for creating OCSP requests
 *
 */
public class OcspRequest {

    /**
     * Built once by the constructor. getEncoded returns this array itself, not a copy.
     */
    byte[] req;


    /**
     * ctor
     * @param hashAlg hash algorithm, which goal is to calculate digest of issuer's public key
     * @param csp crypto provider
     * @param cert certificate, which status is checked
     * @param issuerCert issuer certificate
     * @throws DsAlgorithmException
     */
    public OcspRequest(String hashAlg, CryptoAlgorithmFactory csp, Certificate cert, Certificate issuerCert)
            throws DsAlgorithmException, CertificateException {

        // The same digest object later hashes the issuer DN in encode, so it must be ready for a
        // fresh hash after getDigest.
        MessageDigestAlg hsh = csp.getDigestAlg(hashAlg, null, null);
        if (hsh == null)
            throw new DsAlgorithmException();

        byte[] spk =null;
        // Without the issuer certificate, the authority key identifier stands in for the hashed
        // issuer key.
        if (issuerCert == null)
            spk = cert.getAuthorityKeyIdentifier();
        else
        {
            hsh.update(issuerCert.getPublicKey());

            spk = hsh.getDigest();
        }

        encode(hsh, cert, spk);
    }

    /**
     * ctor
     * @param hashAlg hash algorithm, which goal is to calculate digest of issuer's public key
     * @param csp crypto provier
     * @param cert certificate, which status is checked
     * @param skiIssuer SubjectKeyIdentifier element from the certificate of issuer
     * @throws DsAlgorithmException
     */
    public OcspRequest(String hashAlg, CryptoAlgorithmFactory csp, Certificate cert, byte[] skiIssuer)
            throws DsAlgorithmException, CertificateException {

        MessageDigestAlg hsh = csp.getDigestAlg(hashAlg, null, null);
        if (hsh == null)
            throw new DsAlgorithmException();

        encode(hsh, cert, skiIssuer);
    }



    void encode(MessageDigestAlg hsh, Certificate cert, byte[] issuerKeyDigest) throws CertificateException {

        byte[] pb;

        DerEncoder enc = new DerEncoder();

        // Nesting is OCSPRequest, TBSRequest, requestList, Request, then CertID. CertID holds the
        // hash algorithm, issuer name hash, issuer key hash and serial.
        enc.SeqBegin();
        enc.SeqBegin();
        enc.SeqBegin();
        enc.SeqBegin();
        enc.SeqBegin();

        enc.SeqBegin();
        enc.addOid(hsh.getOid());
        pb = hsh.getParams();
        enc.addDerParams(pb);
        enc.SeqEnd();

        pb = cert.getIssuerDN();
        hsh.update(pb);
        pb = hsh.getDigest();
        enc.addOctets(pb);


        // A null key digest becomes zero bytes of the digest length, so the field is never left
        // out.
        if (issuerKeyDigest == null)
        {
            Arrays.fill(pb, (byte)0);
            issuerKeyDigest = pb;
        }
        enc.addOctets(issuerKeyDigest);


        pb = cert.getSerial();
        // Added as is, so getSerial must return a complete DER INTEGER.
        enc.addObject(pb);


        enc.SeqEnd();
        enc.SeqEnd();
        enc.SeqEnd();
        enc.SeqEnd();
        enc.SeqEnd();

        req = enc.getEncoded();
    }


    /**
     * get OCSP request encoded
     * @return OCSP request encoded in DER format
     */
    public byte[] getEncoded()
    {
        return req;
    }
}
