/*
 * Holds a CRL's DER bytes, with any PEM removed, and reads its elements from them each time they
 * are asked for. The constructor validates the CRL once. The getters parse again and fall back to
 * 0 or null when an element is missing.
 */
package ua.minevan.DsLib;

import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.Ddec.DerSearchRec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

/**
 * An X.509 CRL (RFC 5280), read from DER or PEM. The object is not changed after it is read, so
 * clone returns the same object, as Certificate does.
 */
public class CertRevocationList
{
    final int ERR_CORRUPTED = -9;

    private byte[] encoded;

    public CertRevocationList(byte[] encoded) throws CertificateException
    {
        // Cloned because filterPEM may overwrite the caller's buffer.
        this.encoded = Certificate.filterPEM(encoded.clone());
        int len = this.encoded.length;
        // A buffer of eight bytes or fewer, or one whose outer DER length disagrees with its size,
        // is rejected.
        if ((len <= 8) || (Ddec.DerGetTotalSize(this.encoded) != len))
            throw new CertificateException(ERR_CORRUPTED);
        try
        {
            // issuer, thisUpdate and the signature, which every CRL has
            Ddec.DerGetElementPtr(this.encoded, "SSoiss");
            Ddec.DerGetElementTime(this.encoded, "SSoissT");
            Ddec.DerGetElementPtr(this.encoded, "SssG");
        }
        catch (DdecException e)
        {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    @Override
    public CertRevocationList clone()
    {
        return this;
    }

    public final byte[] getEncoded()
    {
        // The internal array itself is returned, so a caller that changes it changes this CRL.
        return encoded;
    }

    public final byte[] getIssuerDN()
    {
        return Ddec.TryGetElementBuf(encoded, "SSoiss");
    }

    /**
     * 0 when the CRL has no nextUpdate.
     */
    public final long getNextUpdate()
    {
        try
        {
            // Any parse failure, including an absent nextUpdate, returns 0.
            return Ddec.DerGetElementTime(encoded, "SSoisstT");
        }
        catch (DdecException e)
        {
            return 0;
        }
    }

    /**
     * Looks a serial up, given as Certificate.getSerial returns it (the whole DER INTEGER).
     *
     * @return the revocation time, or null when the serial is not listed
     */
    public final Long getRevocationTime(byte[] serial)
    {
        for (DerSearchRec s = Ddec.DerFindFirstElement(encoded, "SSoisstotS"); s != null; s = Ddec.DerFindNextElement(s))
        {
            try
            {
                // Both the length and the bytes must match, so a serial with a different DER
                // length never matches; an entry that fails to parse is skipped.
                Two<Pointer, Integer> sn = Ddec.DerGetElementPtr(s.der, "Si");
                if (sn.second == serial.length && sn.first.CompareTo(serial))
                    return Ddec.DerGetElementTime(s.der, "SiT");
            }
            catch (DdecException ignored)
            {
            }
        }
        return null;
    }
}
