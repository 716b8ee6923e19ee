/*
 * Parses an X.509 certificate given as DER bytes, or as PEM text that filterPEM turns into DER,
 * and answers questions about its fields and extensions. A constructor loads the bytes through
 * loadFromFile or loadFromMemory. Both check the overall size and then call refreshState, which
 * stores the public key block and the extensions block. The getters then read encoded, publicKey
 * or extensions through Ddec path strings. Because a certificate without extensions gets an empty
 * sequence instead, extension lookups fail normally rather than on null. Parse failures surface as
 * CertificateException with ERR_CORRUPTED, or as null, false, 0 or an empty string, depending on
 * the getter.
 */
package ua.minevan.DsLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.Ddec.DerSearchRec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Three;
import ua.minevan.DsLib.Utils.Two;

@SuppressWarnings("WeakerAccess")
public class Certificate {
    /**
     * Error codes passed to CertificateException; ERR_FILE_NOT_FOUND comes only from loadFromFile,
     * while ERR_CORRUPTED comes from failed size checks and from getters whose field cannot be
     * read.
     */
    final int ERR_FILE_NOT_FOUND = -3;
    final int ERR_CORRUPTED = -9;

    /**
     * Maps the short attribute names accepted by getSubjectName and getIssuerName to X.500 OIDs;
     * getRdnAttributeStr scans it in order and takes the first exact, case-sensitive match, so
     * "cn" is not found.
     */
    static final ST_X509KeyOidts[] X500KeysOids =
        {
            new ST_X509KeyOidts("CN", "2.5.4.3"),
            new ST_X509KeyOidts("SN", "2.5.4.4"),
            new ST_X509KeyOidts("C", "2.5.4.6"),
            new ST_X509KeyOidts("L", "2.5.4.7"),
            new ST_X509KeyOidts("ST", "2.5.4.8"),
            new ST_X509KeyOidts("O", "2.5.4.10"),
            new ST_X509KeyOidts("OU", "2.5.4.11"),
            new ST_X509KeyOidts("T", "2.5.4.12"),
            new ST_X509KeyOidts("G", "2.5.4.42"),
            new ST_X509KeyOidts("I", "2.5.4.43"),
            new ST_X509KeyOidts("DC", "0.9.2342.19200300.100.1.25"),
            new ST_X509KeyOidts("E", "1.2.840.113549.1.9.1"),
            new ST_X509KeyOidts("STREET", "2.5.4.9"),
            new ST_X509KeyOidts("SERIALNUMBER", "2.5.4.5")
        };

    /**
     * The whole certificate after PEM filtering; with the no-argument constructor this field and
     * the two below stay null.
     */
    private byte[] encoded;
    /**
     * Bytes that refreshState copies out of encoded at the path "SSoe0isssss"; the public key
     * getters read from this copy, not from encoded.
     */
    private byte[] publicKey;
    /**
     * Bytes that refreshState copies for the extensions, or emptyExtensions when that path cannot
     * be read, so searches on a loaded certificate run over an empty sequence instead of null.
     */
    private byte[] extensions;

    /**
     * A DER SEQUENCE with length zero: tag 0x30 followed by length 0.
     */
    final byte[] emptyExtensions = new byte[] { (byte)0x30, (byte)0x00 };

    public Certificate()
    {
    }

    public Certificate(String fileName) throws IOException, CertificateException
    {
        loadFromFile(fileName);
    }

    public Certificate(byte[] encoded) throws CertificateException
    {
        loadFromMemory(encoded);
    }




    /**
     * Returns the input unchanged unless it is at least 16 bytes long and starts with four '-'
     * bytes. Otherwise it skips the first line, base64-decodes the rest into the start of the same
     * array and returns a trimmed copy. Writing in place works because each output byte needs 8
     * input bits, so outlen always stays behind the read index i. A caller that still needs the
     * original text must pass a copy, as loadFromMemory does.
     */
    public static byte[] filterPEM(byte[] pemOrNot)
    {
        int len = pemOrNot.length;
        // Shorter input cannot hold a PEM header and body, and this guard also keeps the four-byte
        // header read below in range.
        if (len < 16)
            return pemOrNot;
        if (((pemOrNot[0] << 24) | ((pemOrNot[1] & 0xFF) << 16) | ((pemOrNot[2] & 0xFF) << 8) | (pemOrNot[3] & 0xFF)) != 0x2D2D2D2D)
            return pemOrNot;
        int i = 0, c, bits = 0, value = 0;
        // Skips the header line; if no CR or LF occurs, i reaches len and the result is an empty
        // array.
        for (; i < len; i++)
        {
            if (pemOrNot[i] == 0x0D || pemOrNot[i] == 0x0A)
                break;
        }

        int outlen = 0;
        while (i != len)
        {
            c = pemOrNot[i++] & 0xFF;
            // A '-' ends decoding at the footer and '=' at padding; bytes up to 0x20, such as line
            // breaks and spaces, are skipped.
            if (c == 0x2D || c == 0x3D)
                break;
            if (c <= 0x20)
                continue;
            // Maps the character to its 6-bit value. For '+' (0x2B), (0x2B >> 2) + 52 gives 62,
            // and for '/' (0x2F), 11 + 52 gives 63. Other characters subtract an offset selected
            // from the packed constant by bits 5 and 6 of c.
            c = c < 0x30 ? (c >> 2) + 52 : c - (0x4741FC00 >> ((c & 0x60) >> 2));
            // value keeps shifting left and may overflow, which is harmless because only its low
            // bits are emitted. The bit count goes 6, then 12 (emit, 4 left), 10 (emit, 2 left)
            // and 8 (emit, 0 left), so four characters yield three bytes.
            value = (value << 6) | (c & 0x3F);
            bits += 6;
            if (bits >= 8)
            {
                bits -= 8;
                pemOrNot[outlen++] = (byte) (value >> bits);
            }
        }
        byte[] tmp = new byte[outlen];
        System.arraycopy(pemOrNot, 0, tmp, 0, outlen);
        return tmp;
    }

    /**
     * Pairs one attribute short name with its dotted OID string.
     */
    static class ST_X509KeyOidts
    {
        public String key;
        public String oid;

        public ST_X509KeyOidts(String _key, String _oid)
        {
            key = _key;
            oid = _oid;
        }
    }

    private String getCRLDistributionPoint(int num, byte type, boolean freshest)
    {
        String fmt = "Y" + Character.valueOf((char) (type + '0'));
        String eSearch = freshest ? "f2.5.29.46 obQ=S" : "f2.5.29.31 obQ=S";

        DerSearchRec s = Ddec.DerFindFirstElement(extensions, eSearch);
        while (s != null)
        {
            if (num == 0)
            {
                DerSearchRec s2 = Ddec.DerFindFirstElement(s.der, "SE0E0");
                String res = "";
                while (s2 != null)
                {
                    try
                    {
                        byte[] data = Ddec.DerGetElementBuf(s2.der, fmt);

                        if (res.equals(""))
                            res = new String(data, "UTF8");
                        else
                            res += "|" + new String(data, "UTF8");
                    }
                    catch (DdecException| UnsupportedEncodingException ignored)
                    {
                    }
                    s2 = Ddec.DerFindNextElement(s2);
                }
                return res;
            }
            // num counts down once per distribution point, so num = 2 returns the third point.
            num--;
            s = Ddec.DerFindNextElement(s);
        }
        return "";
    }

    /**
     * Returns where the value of the extension with this OID lies, its length and its critical
     * flag. A missing critical flag reads as false, but a missing extension value throws
     * DdecException, which isExtensionPresent and getExtension rely on.
     */
    private Three<Pointer, Integer, Boolean> getExtensionPtr(String oid) throws DdecException
    {
        oid = "f" + oid;
        boolean isCritical = false;
        try
        {
            isCritical = Ddec.DerGetElementBool(extensions, oid + "B");
        }
        catch (DdecException ignored)
        {
        }
        Two<Pointer, Integer> elem = Ddec.DerGetElementPtr(extensions, oid + "obQ");
        return new Three<Pointer, Integer, Boolean>(elem.first, elem.second, isCritical);
    }

    /**
     * Walks the access descriptions of the authority information access extension (when isAIA is
     * set) or of the subject information access extension. It returns, as UTF-8, the idx-th
     * location whose leading element equals pattern, and method supplies the last byte of pattern.
     * idx counts only matching entries, and a matching entry that cannot be read does not use up
     * an index. Returns null when no such entry exists.
     */
    private String getInfoAccess(boolean isAIA, int method, int idx)
    {
        byte[] pattern = new byte[] { 0x06, 0x08, 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, (byte)method };
        String fmt = isAIA ? "f1.3.6.1.5.5.7.1.1 obQ=S" : "f1.3.6.1.5.5.7.1.11 obQ=S";

        DerSearchRec s = Ddec.DerFindFirstElement(extensions, fmt);
        while (s != null)
        { 
            try
            {
                // A non-matching entry advances here and continues, so each entry advances exactly
                // once.
                if (!Ddec.DerGetElementPtr(s.der, "Sd").first.CompareTo(pattern))
                {
                    s = Ddec.DerFindNextElement(s);
                    continue;
                }
                byte[] uri = Ddec.DerGetElementBuf(s.der, "SdY6");
                if (idx == 0)
                    return new String(uri, "UTF8");
                idx--;
            }
            catch (DdecException ignored)
            {
            }
            catch (UnsupportedEncodingException e)
            {
                return null;
            }
            s = Ddec.DerFindNextElement(s);
        }
        return null;
    }

    private String getRdnAttributeStr(byte[] aDN, String attr)
    {
        if (attr.charAt(0) >= 'A')
        {
            String oid = "";
            for (ST_X509KeyOidts aK : X500KeysOids)
            {
                if (attr.equals(aK.key))
                {
                    oid = aK.oid;
                    break;
                }
            }
            attr = oid;
            if (attr.equals(""))
                return null;
        }

        String fmt = "F" + attr + "C";
        try
        {
            return Ddec.DerGetElementStr(aDN, fmt);
        }
        catch (DdecException e)
        {
        }
        return null;
    }

    /**
     * Reads the whole file, strips PEM armour and requires the DER size reported by Ddec to match
     * the byte count before refreshState parses the fields. A missing file gives
     * ERR_FILE_NOT_FOUND and a size mismatch gives ERR_CORRUPTED.
     */
    private void loadFromFile(String fileName) throws CertificateException, IOException
    {
        File f = new File(fileName);
        if (!f.exists())
            throw new CertificateException(ERR_FILE_NOT_FOUND);
        FileInputStream fis = new FileInputStream(f);
        encoded = new byte[(int) f.length()];
        fis.read(encoded);
        fis.close();
        encoded = filterPEM(encoded);
        if (encoded.length != Ddec.DerGetTotalSize(encoded))
            throw new CertificateException(ERR_CORRUPTED);
        refreshState();
    }

    private void loadFromMemory(byte[] tmp) throws CertificateException
    {

        // Cloned first because filterPEM overwrites the array it is given when the data is PEM,
        // which would otherwise change the caller's buffer.
        encoded = tmp.clone();
        encoded = filterPEM(encoded);
        int len = encoded.length;
        // Input of 8 bytes or fewer, or whose reported DER size differs from its length, is
        // rejected with ERR_CORRUPTED.
        if ((len <= 8) || (Ddec.DerGetTotalSize(encoded) != len))
            throw new CertificateException(ERR_CORRUPTED);
        refreshState();
    }

    /**
     * Must run after encoded is set, because it derives publicKey and extensions, which most
     * getters read. An unreadable public key block rejects the whole certificate, while missing
     * extensions are tolerated.
     */
    private void refreshState() throws CertificateException
    {
        try
        {
            Two<Pointer, Integer> elem = Ddec.DerGetElementPtr(encoded, "SSoe0isssss");
            publicKey = elem.first.Copy(elem.second);
            // The result is discarded; this read only checks that the copied block parses, so a
            // malformed key fails the load here rather than in a later getter.
            Ddec.DerGetElementPtr(publicKey, "SSD");
        }
        catch (DdecException e)
        {
            throw new CertificateException(ERR_CORRUPTED);
        }



        try
        {
            Two<Pointer, Integer> elem = Ddec.DerGetElementPtr(encoded, "SSoe0isssssoy1oy2E3s");
            extensions = elem.first.Copy(elem.second);
        }
        catch (DdecException e)
        {
            extensions = emptyExtensions;
        }

    }

    @Override
    public Certificate clone()
    {
        return this;
    }

    public final String getAlternativeName(int tag)
    {
        DerSearchRec s = Ddec.DerFindElementInit(extensions, "F2.5.29.17obQ=S");

        // The loop tests s itself after each DerFindNextElement call, not the returned record.
        while (Ddec.DerFindNextElement(s) != null)
        {
            if (s.der.Get(0) != (tag | 0x80))
                continue;

            switch (tag)
            {
                case 8:
                    return Ddec.TryGetElementOid(s.der, "X");
                default:
                    try
                    {
                        byte[] data = Ddec.TryGetElementBuf(s.der, "X");
                        return new String(data, "UTF8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        throw new IllegalArgumentException(e);
                    }
            }
        }
        return null;
    }

    /**
     * Finds the otherName entry (first byte 0xA0) of the subject alternative names whose type OID
     * equals oid. It reads the entry's value as a string, and if that fails, decodes the raw value
     * bytes with the platform default charset. Returns null when no entry matches.
     */
    public final String getAlternativeName(String oid)
    {
        DerSearchRec s = Ddec.DerFindElementInit(extensions, "F2.5.29.17obQ=S");

        while (Ddec.DerFindNextElement(s) != null)
        {
            if (s.der.Get(0) != 0xA0)
                continue;
            String foid = Ddec.TryGetElementOid(s.der, "E0D");
            if (foid == null || !foid.equals(oid))
                continue;

            try
            {
                return Ddec.DerGetElementStr(s.der, "E0dE0C");
            }
            catch (DdecException e1)
            {
                byte[] data = Ddec.TryGetElementBuf(s.der, "E0dE0");
                if (data != null)
                    return new String(data);
            }
        }
        return null;
    }

    /**
     * Same search as getAlternativeName(int), but returns the raw value bytes of the first entry
     * with that tag, without any text decoding.
     */
    public final byte[] getAlternativeNameAsBytes(int tag)
    {
        DerSearchRec s = Ddec.DerFindElementInit(extensions, "F2.5.29.17obQ=S");
        while (Ddec.DerFindNextElement(s) != null)
        {
            if (s.der.Get(0) != (tag | 0x80))
                continue;
            return Ddec.TryGetElementBuf(s.der, "X");
        }
        return null;
    }

    public final byte[] getAuthorityKeyIdentifier()
    {
        try
        {
            return Ddec.DerGetElementBuf(extensions, "f2.5.29.35 obQ=SY0");
        }
        catch (DdecException e)
        {
        }
        return null;
    }

    /**
     * Looks up access method 2 in the authority information access extension; idx picks among the
     * matching entries.
     */
    public final String getCAIssuers(int idx)
    {
        return getInfoAccess(true, 2, idx);
    }

    public final String getCRLDistributionPointUri(int num)
    {
        return getCRLDistributionPoint(num, (byte) 6, false);
    }

    /**
     * Reads the attribute set through getDirectoryAttributeSet, then its value as a string; null
     * when either step fails.
     */
    public final String getDirectoryAttribute(String attrName)
    {
        byte[] subj = this.getDirectoryAttributeSet(attrName);
        if (subj == null)
            return null;
        try
        {
            return Ddec.DerGetElementStr(subj, "UC");
        }
        catch (DdecException e)
        {
        }
        return null;
    }

    public final byte[] getDirectoryAttributeSet(String attrName)
    {
        try
        {
            Three<Pointer, Integer, Boolean> aP = getExtensionPtr("2.5.29.9");
            String fmt = "f" + attrName + "u";
            return Ddec.DerGetElementBuf(aP.first, fmt);
        }
        catch (DdecException e)
        {
        }
        return null;
    }

    /**
     * Prefers the alternative name with tag 1. Only when none exists does it read the attribute
     * 1.2.840.113549.1.9.1 at path "SSoe0isss", throwing CertificateDataNotFoundException if that
     * also fails.
     */
    public final String getEMail() throws CertificateDataNotFoundException
    {
        String tmp = this.getAlternativeName(1);
        if (tmp == null)
            try
            {
                return Ddec.DerGetElementStr(encoded, "SSoe0isssF1.2.840.113549.1.9.1C");
            }
            catch (DdecException e)
            {
                throw new CertificateDataNotFoundException();
            }
        else
            return tmp;
    }

    /**
     * Returns the internal array itself, so changes made by the caller affect this object.
     */
    public final byte[] getEncoded()
    {
        return encoded;
    }

    /**
     * Returns a copy of the extension value plus its critical flag, or (null, false) when the
     * extension is missing.
     */
    public final Two<byte[], Boolean> getExtension(String oid)
    {
        Three<Pointer, Integer, Boolean> aP;
        try
        {
            aP = getExtensionPtr(oid);
        }
        catch (DdecException ignored)
        {
            return new Two<byte[], Boolean>(null, false);
        }
        return new Two<byte[], Boolean>(aP.first.Copy(aP.second), aP.third);
    }

    /**
     * Like getCRLDistributionPointUri, but reads the freshest CRL extension.
     */
    public final String getFreshestCRLDistributionPointUri(int num)
    {
        return getCRLDistributionPoint(num, (byte) 6, true);
    }

    /**
     * Null when the path cannot be read; isSignerOf reads the same path directly.
     */
    public final byte[] getIssuerDN()
    {
        return Ddec.TryGetElementBuf(encoded, "SSoe0iss");
    }

    public final String getIssuerName(String attr) throws CertificateException
    {
        return getRdnAttributeStr(this.getIssuerDN(), attr);
    }

    public final byte getKu()
    {
        byte ku = 0;
        try
        {
            byte[] tmp = Ddec.DerGetElementForward(extensions, "f2.5.29.15 obQ=G");
            ku = tmp[0];
        }
        catch (DdecException ignored)
        {
        }
        return ku;
    }

    public final int getMaxPathLength()
    {
        byte[] bs;

        try
        {
            bs = Ddec.DerGetElementBuf(extensions, "f2.5.29.19 obQ=s");
        }
        catch (DdecException e)
        {
            return -1;
        }

        try
        {
            return Ddec.DerGetElementInt(bs, "SbI");
        }
        catch (DdecException e)
        {
        }
        return Integer.MAX_VALUE;
    }

    /**
     * A missing or unreadable time is reported as ERR_CORRUPTED, as in getNotBefore.
     */
    public final long getNotAfter() throws CertificateException
    {
        try
        {
            return Ddec.DerGetElementTime(encoded, "SSoe0issStT");
        }
        catch (DdecException e)
        {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    public final long getNotBefore() throws CertificateException
    {
        try
        {
            return Ddec.DerGetElementTime(encoded, "SSoe0issST");
        }
        catch (DdecException e)
        {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    /**
     * Looks up access method 1 in the authority information access extension.
     */
    public final String getOCSPResponder(int idx)
    {
        return getInfoAccess(true, 1, idx);
    }

    /**
     * Reads from the stored publicKey block, not from encoded; a read failure becomes
     * ERR_CORRUPTED.
     */
    public final byte[] getPublicKey() throws CertificateException
    {
        try
        {
            return Ddec.DerGetElementBuf(publicKey, "SsG");
        }
        catch (DdecException e)
        {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    /**
     * Null when the algorithm element cannot be read, as in the two OID and parameter getters
     * below.
     */
    public final byte[] getPublicKeyAlg()
    {
        return Ddec.TryGetElementBuf(publicKey, "Ss");
    }

    public final String getPublicKeyAlgOid()
    {
        return Ddec.TryGetElementOid(publicKey, "SSD");
    }

    public final byte[] getPublicKeyAlgParams()
    {
        try
        {
            return Ddec.DerGetElementBuf(publicKey, "SSdx");
        }
        catch (DdecException ignored)
        {
        }
        return null;
    }

    /**
     * Returns the stored block itself, not a copy.
     */
    public final byte[] getPublicKeyInfo()
    {
        return publicKey;
    }

    /**
     * Reads the amount and exponent of the QC statement 0.4.0.1862.1.2 in extension
     * 1.3.6.1.5.5.7.1.3 and returns amount × 10^exponent, so amount 5 with exponent 3 gives 5000.
     * An exponent above 20 and any read failure give 0.
     */
    public final long getQcLimitValueAmount()
    {

        byte[] tmp;

        try
        {
            tmp = Ddec.DerGetElementBuf(extensions,
                    "F1.3.6.1.5.5.7.1.3obQ=F0.4.0.1862.1.2s");
            int expon = Ddec.DerGetElementInt(tmp, "SxiI");
            long res = Ddec.DerGetElementInt64(tmp, "SxI");
            if (expon > 20)
                return 0;
            // A zero or negative exponent skips the loop and returns the amount unchanged.
            for (int i = 0; i < expon; i++)
                res *= 10L;
            return res;
        }
        catch (DdecException e)
        {
            return 0;
        }
    }

    /**
     * Returns the currency of the same QC statement: a string when the element is not an INTEGER
     * (first byte not 2), or else the number as decimal text, so 123 gives "123". Numbers outside
     * 0..999 and read failures give null.
     */
    public final String getQcLimitValueCurrency()
    {
        try
        {
            byte[] tmp = Ddec.DerGetElementBuf(extensions,
                    "F1.3.6.1.5.5.7.1.3obQ=F0.4.0.1862.1.2Sx");
            String res;
            if (tmp[0] != 2)
            {
                res = Ddec.DerGetElementStr(tmp, "C");
            }
            else
            {
                int tmp2 = Ddec.DerGetElementInt(tmp, "I");
                if (tmp2 > 999 || tmp2 < 0)
                    return null;
                res = Integer.toString(tmp2);
            }
            return res;
        }
        catch (DdecException ignored)
        {
        }
        return null;
    }

    /**
     * Raw serial bytes; ERR_CORRUPTED when the path cannot be read.
     */
    public final byte[] getSerial() throws CertificateException
    {
        try
        {
            return Ddec.DerGetElementBuf(encoded, "SSoe0i");
        }
        catch (DdecException e)
        {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    /**
     * Formats the serial as upper-case hex, two characters per byte. A serial longer than 20 bytes
     * keeps only its last 20, so a 30-byte serial starts at byte 10 and gives 40 characters.
     */
    public final String getSerialAsText() throws CertificateException
    {
        byte[] serial = Ddec.TryGetElementBuf(encoded, "SSoe0I");
        if (serial == null)
            throw new CertificateException(ERR_CORRUPTED);
        int MAXLEN = 20;
        int len = serial.length;
        int idx = 0;
        if (len > MAXLEN)
        {
            idx = len - MAXLEN;
            len = MAXLEN;
        }

        StringBuilder res = new StringBuilder();
        res.setLength(len * 2);
        for (int i = 0; i < len * 2; i++)
        {
            // Even i takes the high nibble and odd i the low one, and & 0x0F drops the sign
            // extension of negative bytes. Values 10–15 get 7 extra so that adding 0x30 lands on
            // 'A'–'F'. For example, bytes 0x0A, 0xF3 give "0AF3".
            int tmp = ((serial[(i >> 1) + idx]) >> (4 - (i & 1) * 4)) & 0x0F;
            if (tmp > 9)
                tmp += 7;
            tmp += 0x30;
            res.setCharAt(i, (char)tmp);
        }
        return res.toString();
    }

    /**
     * Read failures of the signature algorithm, its OID, the signature and the signed part all
     * become ERR_CORRUPTED.
     */
    public final byte[] getSignatureAlg() throws CertificateException
    {
        try
        {
            return Ddec.DerGetElementBuf(encoded, "Sss");
        }
        catch (DdecException e)
        {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    public final String getSignatureAlgOid() throws CertificateException
    {
        try
        {
            return Ddec.DerGetElementOid(encoded, "SsSD");
        }
        catch (DdecException e)
        {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    /**
     * Returns the algorithm parameters, but null when they are the two-byte DER NULL (tag 5) or
     * cannot be read.
     */
    public final byte[] getSignatureAlgParams()
    {
        try
        {
            byte[] tmp = Ddec.DerGetElementBuf(encoded, "SsSdx");
            if ((tmp.length != 2) || (tmp[0] != 5))
                return tmp;
        }
        catch (DdecException ignored)
        {
        }
        return null;
    }

    public final Two<Pointer, Integer> getSignaturePtr() throws CertificateException
    {
        try
        {
            return Ddec.DerGetElementPtr(encoded, "SssG");
        }
        catch (DdecException e)
        {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    public final Two<Pointer, Integer> getSignedDataPtr() throws CertificateException
    {
        try
        {
            return Ddec.DerGetElementPtr(encoded, "Ss");
        }
        catch (DdecException e)
        {
            throw new CertificateException(ERR_CORRUPTED);
        }
    }

    /**
     * Null when unreadable; isSignerOf compares other certificates' issuer names with this same
     * path.
     */
    public final byte[] getSubjectDN()
    {
        return Ddec.TryGetElementBuf(encoded, "SSoe0issss");
    }

    public final byte[] getSubjectKeyIdentifier()
    {
        try
        {
            return Ddec.DerGetElementBuf(extensions, "f2.5.29.14 obQ=Q");
        }
        catch (DdecException e)
        {
        }
        return null;
    }

    public final String getSubjectName(String attrName) throws CertificateException
    {
        return getRdnAttributeStr(this.getSubjectDN(), attrName);
    }

    /**
     * Looks up access method 3 in the subject information access extension.
     */
    public final String getTSAServer(int idx)
    {
        return getInfoAccess(false, 3, idx);
    }


    public final boolean hasCriticalEkuExcept(String oid)
    {
        try
        {
            if (!Ddec.DerGetElementBool(extensions, "f2.5.29.37 B"))
                return false;
        }
        catch (DdecException ignored)
        {
            return false;
        }

        DerSearchRec s = Ddec.DerFindFirstElement(extensions, "f2.5.29.37 obQ=S");
        while (s != null)
        {
            if (!Ddec.DerIsOidInCsvList(s.der, oid))
                return true; // critical EKU was found
            s = Ddec.DerFindNextElement(s);
        }
        return false;
    }

    /**
     * Walks each extension and returns true at the first critical one whose OID
     * Ddec.DerIsOidInCsvList does not match against oid. Extensions without a readable critical
     * flag are treated as non-critical and skipped.
     */
    public final boolean hasCriticalExtensionExcept(String oid)
    {
        DerSearchRec aE = Ddec.DerFindFirstElement(extensions, "S");
        while (aE != null)
        {
            try
            {
                //skip non- critical elements
                if (!Ddec.DerGetElementBool(aE.der, "SdB"))
                {
                    aE = Ddec.DerFindNextElement(aE);
                    continue;
                }
                byte[] eoid = null;
                try
                {
                    eoid = Ddec.DerGetElementBuf(aE.der, "Sd");
                }
                catch (DdecException ignored)
                {
                }
                if (!Ddec.DerIsOidInCsvList(eoid, oid))
                    return true;
                aE = Ddec.DerFindNextElement(aE);
            }
            catch (DdecException e)
            {
                aE = Ddec.DerFindNextElement(aE);
            }
        }
        return false;
    }

    /**
     * Reads the cA flag of basic constraints; a missing extension or flag gives false.
     */
    public final boolean isCA()
    {
        try
        {
            return Ddec.DerGetElementBool(extensions, "f2.5.29.19 obQ=SB");
        }
        catch (DdecException e)
        {
        }
        return false;
    }

    /**
     * Any purpose is allowed unless the extended key usage extension is critical. In that case a
     * null or empty oid is refused, and any other oid must appear in the extension, as checked by
     * isEkuPresent.
     */
    public final boolean isEkuAllowed(String oid)
    {
        boolean isEkuCritical = false;
        try
        {
            isEkuCritical
                    = Ddec.DerGetElementBool(extensions, "f2.5.29.37 B");
        }
        catch (DdecException ignored)
        {
        }
        if (!isEkuCritical)
            return true;
        if (oid == null || "".equals(oid))
            return false;
        return isEkuPresent(oid);
    }

    /**
     * Converts oid with Ddec.DerEncodeOid and compares it with each purpose in the extended key
     * usage extension; a byte comparison happens only when the sizes match.
     */
    public final boolean isEkuPresent(String oid)
    {
        byte[] soid = Ddec.DerEncodeOid(oid);
        DerSearchRec s = Ddec.DerFindFirstElement(extensions, "f2.5.29.37 obQ=S");
        while (s != null)
        {
            if (s.size == soid.length)
                if (s.der.CompareTo(soid))
                    return true;
            s = Ddec.DerFindNextElement(s);
        }
        return false;
    }

    /**
     * Compares encoded byte for byte, so one certificate loaded once from PEM and once from DER
     * compares equal after filtering.
     */
    public final boolean isEqualTo(Certificate aCert)
    {
        return Arrays.equals(aCert.encoded, this.encoded);
    }

    public final boolean isEqualTo(byte[] aCert)
    {
        return Arrays.equals(aCert, this.encoded);
    }

    public final boolean isExtensionPresent(String oid)
    {
        try
        {
            getExtensionPtr(oid);
            return true;
        }
        catch (DdecException ignored)
        {
        }
        return false;
    }

    /**
     * Accepts two identifier forms. A leading 0x30 means its parts at "Ssi" and "Ss" must equal
     * getSerial() and getIssuerDN(). Otherwise it must start with 4 and a length byte from 1 to
     * 127, followed by exactly the subject key identifier, so 04 03 a b c matches a three-byte
     * identifier a b c. Any parse failure gives false.
     */
    public final boolean isMyIdentifier(byte[] identifier)
    {
        int l = identifier.length;
        if (l < 3)
            return false;
        if (identifier[0] != 0x30)
        {
            if ((identifier[0] != 4) || (identifier[1] == 0) || (identifier[1] > 127))
                return false;
            byte[] tmp = this.getSubjectKeyIdentifier();
            if ((tmp == null) || (tmp.length != (l - 2)))
                return false;
            for (int i = 0; i < tmp.length; i++)
                if (tmp[i] != identifier[i + 2])
                    return false;
            return true;
        }
        else
        {
            try
            {
                if (!Arrays.equals(Ddec.DerGetElementBuf(identifier, "Ssi"), getSerial()))
                    return false;
                return Arrays.equals(Ddec.DerGetElementBuf(identifier, "Ss"), getIssuerDN());
            }
            catch (Exception ignored)
            {
            }
        }
        return false;
    }

    /**
     * Compares names only: true when this certificate's issuer name bytes equal its subject name
     * bytes.
     */
    public final boolean isSelfSigned()
    {
        return this.isSignerOf(this);
    }

    /**
     * True when aCert's issuer name bytes equal this certificate's subject name bytes; no
     * signature is verified.
     */
    public final boolean isSignerOf(Certificate aCert)
    {
        return Arrays.equals(Ddec.TryGetElementBuf(aCert.encoded, "SSoe0iss"),
                Ddec.TryGetElementBuf(encoded, "SSoe0issss"));
    }

    /**
     * A time of 0 means the current System.currentTimeMillis value; both bounds are inclusive, and
     * unreadable dates throw ERR_CORRUPTED.
     */
    public final boolean isValidAtTime(long time) throws CertificateException
    {
        if (time == 0)
            time = System.currentTimeMillis();
        return (time >= this.getNotBefore()) && (time <= this.getNotAfter());
    }

    @Override
    public String toString()
    {
        if (encoded != null)
            try
            {
                return getSubjectName("2.5.4.3");
            }
            catch (CertificateException ignored)
            {
            }


        return super.toString();
    }

}
