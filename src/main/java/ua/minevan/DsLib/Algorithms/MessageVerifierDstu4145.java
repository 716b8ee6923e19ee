package ua.minevan.DsLib.Algorithms;

import java.math.BigInteger;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;

/**
 * Signature verifier for DSTU 4145
 */
public class MessageVerifierDstu4145 extends MessageVerifierAlg {

    private MessageDigestAlg digestAlg;
    private Ecc4145 ecc;
    private EcPoint keyQ;

    private boolean initialized;

    MessageVerifierDstu4145(String oid, byte[] params, Certificate pubKeyCert, MessageDigestAlg alg) {
        this.digestAlg = alg;
        initialized = false;
        ecc = new Ecc4145();
        keyQ = new EcPoint();

        // On failure initialized stays false, so verify returns false instead of throwing.
        if (!initializeEccByCert(pubKeyCert, ecc, keyQ))
            return;
        initialized = true;
    }

    /**
     * A helper which is also used by other classes working upon DSTU 4145
     *
     * @param pubKeyCert Certificate of keys holder
     * @param ecc        an instance of Ecc4145
     * @param keyQ       put there affine coords of public key
     * @return false if something is wrong, true if did success
     */
    static boolean initializeEccByCert(Certificate pubKeyCert, Ecc4145 ecc, EcPoint keyQ) {
        String algOid = pubKeyCert.getPublicKeyAlgOid();
        boolean isBigEndian = true;
        // The first OID marks little-endian field elements and the second big-endian; any other
        // key algorithm is rejected.
        if (algOid.equals("1.2.804.2.1.1.1.1.3.1.1"))
            isBigEndian = false;
        else if (algOid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1"))
            ;
        else
            return false;

        byte[] derSpki = pubKeyCert.getPublicKeyInfo();
        // Try to get parameters
        try {
            // A first byte of 6 is the DER OBJECT IDENTIFIER tag, meaning a standard curve;
            // anything else is read as explicit curve parameters.
            byte[] algid1 = Ddec.DerGetElementBuf(derSpki, "SSdSx");
            // Check if parameters is SpecificParameters (not an OBJECT IDENTIFIER tag)
            if (algid1[0] != 6) {
                // Not OID - Specific params
                // Get base field
                int m = 0, k1 = 0, k2 = 0, k3 = 0;
                m = Ddec.DerGetElementInt(algid1, "Soe0SI");
                // A single integer gives a trinomial with k1 only. The nested form gives a
                // pentanomial read as k2, k3, k1. With neither form present, all three stay 0.
                if (Ddec.DerIsElementPresent(algid1, "Soe0SiI")) {
                    k1 = Ddec.DerGetElementInt(algid1, "Soe0SiI");
                } else if (Ddec.DerIsElementPresent(algid1, "Soe0SiSI")) {
                    k2 = Ddec.DerGetElementInt(algid1, "Soe0SiSI");
                    k3 = Ddec.DerGetElementInt(algid1, "Soe0SiSiI");
                    k1 = Ddec.DerGetElementInt(algid1, "Soe0SiSiiI");
                }
                // Try to set base field at ECC objects
                if (!ecc.SetBaseField(m, k1, k3, k2))
                    return false;
                // Init params
                int a = Ddec.DerGetElementInt(algid1, "Soe0sI");
                byte[] algidb = Ddec.DerGetElementBuf(algid1, "Soe0siQ");
                // Curve elements follow the byte order chosen from the key OID.
                int[] b = isBigEndian ? ecc.fromByteArrayEl(algidb) : ecc.fromByteArrayLsbEl(algidb);
                BigInteger q = new BigInteger(Ddec.DerGetElementBuf(algid1, "Soe0siqI"));
                // Try to set curve
                if (!ecc.SetCurve(a, b, q))
                    return false;
                // Init base point
                byte[] Gxy = Ddec.DerGetElementBuf(algid1, "Soe0siqiQ");
                int[] iGxy = isBigEndian ? ecc.fromByteArrayEl(Gxy) : ecc.fromByteArrayLsbEl(Gxy);
                if (!ecc.SetBasePoint(ecc.ExpandPoint(iGxy)))
                    return false;
            } else {
                // Standard parameters given by OID
                if (!ecc.SetStdParamsByEncodedOid(algid1, 0))
                    return false;
            }
        } catch (DdecException e) {
            // Any malformed encoding yields false rather than an exception.
            return false;
        }

        // Try to load the key value
        try {
            // Get encoded public key value
            byte[] Qxy = Ddec.DerGetElementBuf(derSpki, "SsG=Q");
            // Reverse it in case of LE (for our calculations)
            if (!isBigEndian)
                reverse(Qxy);
            // Convert Qxy to native internal format
            int[] iQxy = ecc.fromByteArrayEl(Qxy);
            // Expand key
            EcPoint Qx = ecc.ExpandPoint(iQxy);
            // keyQ is filled in place because the caller owns the object.
            keyQ.update(Qx.x, Qx.y);
        } catch (DdecException e) {
            return false;
        }
        return true;
    }

    /**
     * Reverses in place; the middle byte of an odd length stays put, and an empty array is left
     * unchanged.
     */
    static void reverse(byte[] a) {
        byte t;
        for (int i = 0; i < a.length / 2; i++) {
            t = a[i];
            a[i] = a[a.length - i - 1];
            a[a.length - i - 1] = t;
        }
    }

    @Override
    public void update(byte[] buf) {
        digestAlg.update(buf, 0, buf.length);
    }

    @Override
    public void update(byte[] buf, int offset, int len) {
        digestAlg.update(buf, offset, len);
    }

    @Override
    public boolean verify(byte[] signature) {
        if (!initialized)
            return false;
        if (signature.length < 2)
            return false;
        byte[] hash = digestAlg.getDigest();

        // A signature longer than SignSize may be wrapped in an OCTET STRING (tag 4). The short
        // form covers up to 129 total bytes, e.g. 66 bytes with length byte 64; longer ones use
        // 0x81 followed by one length byte.
        if (signature.length > ecc.SignSize) {
            int sigOffset = 0;
            if (signature[0] == 4) {
                if (signature.length <= 129) {
                    if (signature[1] == signature.length - 2) {
                        sigOffset = 2;
                    }
                } else if ((signature[1] & 0xFF) == 129) {
                    if ((signature[2] & 0xFF) == signature.length - 3) {
                        sigOffset = 3;
                    }
                }
            }

            // If the unwrapped form fails, a length within 2 * BaseSize still falls through to
            // checking the whole array as a raw signature, since raw bytes can look like the
            // wrapper.
            if (sigOffset > 0) {
                byte[] newSig = new byte[signature.length - sigOffset];
                System.arraycopy(signature, sigOffset, newSig, 0, signature.length - sigOffset);
                if (ecc.Check(this.keyQ, hash, newSig)) {
                    return true;
                }

                if (signature.length > ecc.BaseSize * 2)
                    return false;
            }
        }

        return ecc.Check(this.keyQ, hash, signature);
    }
}
