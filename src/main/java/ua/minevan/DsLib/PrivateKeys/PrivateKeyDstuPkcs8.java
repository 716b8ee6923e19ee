/*
 * Holds an elliptic-curve private key for Ecc4145 and uses it to sign, agree on a shared secret
 * and unwrap session keys. The key is either parsed from a PKCS#8 structure or freshly generated.
 * The constructor fills keyOid, keyParams and keyBytesMsb, then initializeEccByParams configures
 * the ecc instance that every later operation uses together with privKey. Signing takes two steps:
 * signatureUpdate feeds a digest that is created on first use, then signatureGet finishes that
 * digest, signs the hash and resets the digest for the next message. The key OID sets the byte
 * order of curve elements and points.
 */
package ua.minevan.DsLib.PrivateKeys;

import java.math.BigInteger;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.SymmetricWrappingAlg;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidParamException;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;
import ua.jalnedex.author.cryptolib.EcDHKD;
import ua.jalnedex.author.cryptolib.EcPoint;
import ua.jalnedex.author.cryptolib.Ecc4145;
import ua.jalnedex.author.cryptolib.Gost28147;

public class PrivateKeyDstuPkcs8 extends PrivateKeyDstuAbstract {

    /**
     * Fixed substitution table passed to Gost28147 when decryptSessionKey unwraps; it does not
     * depend on the key's own parameters.
     */
    private static byte[] gostSBox114n1 = new byte[] {
            (byte)0xA9,(byte)0xD6,(byte)0xEB,0x45,(byte)0xF1,0x3C,0x70,(byte)0x82,
            (byte)0x80,(byte)0xC4,(byte)0x96,0x7B,0x23,0x1F,0x5E,(byte)0xAD,
            (byte)0xF6,0x58,(byte)0xEB,(byte)0xA4,(byte)0xC0,0x37,0x29,0x1D,
            0x38,(byte)0xD9,0x6B,(byte)0xF0,0x25,(byte)0xCA,0x4E,0x17,
            (byte)0xF8,(byte)0xE9,0x72,0x0D,(byte)0xC6,0x15,(byte)0xB4,0x3A,
            0x28,(byte)0x97,0x5F,0x0B,(byte)0xC1,(byte)0xDE,(byte)0xA3,0x64,
            0x38,(byte)0xB5,0x64,(byte)0xEA,0x2C,0x17,(byte)0x9F,(byte)0xD0,
            0x12,0x3E,0x6D,(byte)0xB8,(byte)0xFA,(byte)0xC5,0x79,0x04
    };

    /**
     * DER curve parameters. getEncoded and getPublicKeyInfo write them out unchanged, and the
     * optional S-box elements are looked up in them.
     */
    private byte[] keyParams;
    /**
     * Private scalar as big-endian bytes. getEncoded writes it reversed, and cleanup zeroes it.
     */
    private byte[] keyBytesMsb;
    /**
     * One of the two OIDs that initializeEccByParams accepts; the longer one selects big-endian
     * element and point encoding.
     */
    private String keyOid;
    private MessageDigestAlg digestAlg;
    BigInteger privKey;
    Ecc4145 ecc = null;
    /**
     * Created on the first session-key unwrap that needs it, then reused.
     */
    EcDHKD ecdh = null;
    /**
     * Cleared by digestGet so that the next digestUpdate obtains a fresh digest instance.
     */
    protected boolean digestInitialized = false;
    /**
     * Null when the parameters carry no such element; it is used only as the parameter of the
     * digest with OID 1.2.804.2.1.1.1.1.2.1.
     */
    private byte[] sboxDer;
    private CryptoAlgorithmFactory algs;

    /**
     * With privateKeyValue present, the other arguments except parentAlgs are ignored. Otherwise a
     * new key is generated from oid, params or keyLen in that order of preference. Either path
     * throws DsAlgorithmException when the curve cannot be configured.
     */
    public PrivateKeyDstuPkcs8(byte[] privateKeyValue, String oid, int keyLen, byte[] params, CryptoAlgorithmFactory parentAlgs) throws DsException {
        algs = parentAlgs;

        ecc = new Ecc4145(algs.getRandomNumberAlg(false, 0, null));
        if (privateKeyValue != null) {
            try {
                // All three elements are read before any curve setup, so a malformed structure
                // fails as DsInvalidParamException.
                keyOid = Ddec.DerGetElementOid(privateKeyValue, "SiSD");
                keyParams = Ddec.DerGetElementBuf(privateKeyValue, "SiSdx");
                keyBytesMsb = Ddec.DerGetElementBuf(privateKeyValue, "SisQ");
            } catch (DdecException e) {
                throw new DsInvalidParamException("pkcs8 format", e);
            }

            if (!initializeEccByParams(keyOid, keyParams, ecc)) {
                throw new DsAlgorithmException();
            }
            // The stored octets are little-endian. Reversing them in place gives big-endian order,
            // and BigInteger(1, ...) reads that as an unsigned value.
            ArrayUtil.reverse(keyBytesMsb);
            privKey = new BigInteger(1, keyBytesMsb);
        } else {
            // The default OID selects little-endian element encoding.
            keyOid = (oid != null) ? oid : "1.2.804.2.1.1.1.1.3.1.1";
            keyParams = params;
            if (keyParams == null) {
                keyParams = getParamsByKeylen(keyLen);
            }
            if (!initializeEccByParams(keyOid, keyParams, ecc)) {
                throw new DsAlgorithmException();
            }

            privKey = ecc.GeneratePrivateKey();
            keyBytesMsb = privKey.toByteArray();

            // For example, with SignSize 64 a 31-byte value gains one leading zero and becomes 32
            // bytes.
            if (keyBytesMsb.length < ecc.SignSize/2) {
                // left-pad with zeros to the fixed key size
                ArrayUtil.reverse(keyBytesMsb);
                keyBytesMsb = ArrayUtil.resizeOf(keyBytesMsb, ecc.SignSize/2);
                ArrayUtil.reverse(keyBytesMsb);
            }
        }

        // Looked up in keyParams on both paths, so parsed and generated keys alike get a digest
        // S-box when one is present.
        sboxDer = Ddec.TryGetElementBuf(keyParams, "Sxq");
    }

    /**
     * Reports every failure as false instead of throwing. The parameters either name a standard
     * curve through an encoded OID or spell out the field, the curve and the base point, each read
     * in turn.
     */
    public static boolean initializeEccByParams(String oid, byte[] params, Ecc4145 ecc) {
        boolean isMsbBytes;
        if (oid.equals("1.2.804.2.1.1.1.1.3.1.1")) {
            isMsbBytes = false;
        } else if (oid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1")) {
            isMsbBytes = true;
        } else {
            return false;
        }

        Pointer params2 = new Pointer(params);
        // When this element is present, the explicit-field branch is skipped entirely.
        byte [] encodedStdOid = Ddec.TryGetElementBuf(params2, "Sd");

        if (encodedStdOid != null) {
            if (!ecc.SetStdParamsByEncodedOid(encodedStdOid, 0)) {
                return false;
            }
        } else {
            // If neither variant of the field element is present, ka, kb and kc all stay 0 and
            // only m is set.
            int m = 0;
            int ka = 0, kb = 0, kc = 0;
            try {
                m = Ddec.DerGetElementInt(params2, "SSoe0SI");
                if (Ddec.DerIsElementPresent(params2, "SSoe0SiI")) {
                    ka= Ddec.DerGetElementInt(params2, "SSoe0SiI");
                } else if (Ddec.DerIsElementPresent(params2, "SSoe0SiSI")) {
                    // The values are read in the order kb, kc, ka, and SetBaseField receives them
                    // as ka, kc, kb.
                    kb = Ddec.DerGetElementInt(params2, "SSoe0SiSI");
                    kc = Ddec.DerGetElementInt(params2, "SSoe0SiSiI");
                    ka = Ddec.DerGetElementInt(params2, "SSoe0SiSiiI");
                }
            } catch (DdecException e) {
                return false;
            }

            if (!ecc.SetBaseField(m, ka, kc, kb)) {
                return false;
            }

            int t = 0;
            int[] a = null;
            BigInteger b = null;

            try {
                t = Ddec.DerGetElementInt(params2, "SSoe0sI");

                byte[] aBytes = Ddec.DerGetElementBuf(params2, "SSoe0siQ");
                if (isMsbBytes) {
                    // The byte order of a follows the OID chosen above, and the base point below
                    // uses the same order.
                    a = ecc.fromByteArrayEl(aBytes);
                } else {
                    a = ecc.fromByteArrayLsbEl(aBytes);
                }

                byte[] bBytes = Ddec.DerGetElementBuf(params2, "SSoe0siqI");
                // BigInteger(bytes) reads two's complement, so a leading byte of 0x80 or above
                // gives a negative b.
                b = new BigInteger(bBytes);

            } catch (DdecException e) {
                return false;
            }

            if (!ecc.SetCurve(t, a, b)) {
                return false;
            }

            try {
                // The base point is stored compressed and expanded on the curve just set, so
                // SetCurve must succeed first.
                byte[] basebytes = Ddec.DerGetElementBuf(params2, "SSoe0siqiQ");

                EcPoint p = null;
                if (isMsbBytes) {
                    int[] els = ecc.fromByteArrayEl(basebytes);
                    p = ecc.ExpandPoint(els);
                } else {
                    int[] els = ecc.fromByteArrayLsbEl(basebytes);
                    p = ecc.ExpandPoint(els);
                }

                if (!ecc.SetBasePoint(p)) {
                    return false;
                }

            } catch (DdecException e) {
                return false;
            }
        }

        return true;
    }

    //-------------------------------------------

    @Override
    public byte[] agreementCreateSecret(byte[] remotePubKey, int mode) throws DsException {

        // Accepts 3 to 68 bytes with a length byte of at most 64, which is a tag and length
        // followed by the point.
        if (remotePubKey.length < 3 || remotePubKey.length > 68 || remotePubKey[1] > 64) {
            throw new DsAlgorithmException();
        }
        // Copying the array keeps the caller's array unchanged by the in-place reversals.
        remotePubKey = remotePubKey.clone();
        ArrayUtil.reverse(remotePubKey);
        // For example, 34 bytes of tag, 32 and 32 point bytes become, once reversed and shortened
        // by two, the 32 point bytes in reverse order, which is little-endian.
        byte[] pointBytes = ArrayUtil.resizeOf(remotePubKey, remotePubKey.length - 2);      // drop tag and len
        // The byte order comes from this key's own OID, whereas decryptSessionKey uses the OID
        // given for the temporary key.
        if (keyOid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1")) {
            ArrayUtil.reverse(pointBytes);
        }
        int[] addressEl = ecc.fromByteArrayEl(pointBytes);
        EcPoint remotePoint = ecc.ExpandPoint(addressEl);
        byte[] secret = ecc.DeriveSharedSecret(privKey, remotePoint, mode);
        if (secret == null) {
            throw new DsAlgorithmException();
        }
        return secret;
    }

    @Override
    public void cleanup() {
        // The guard makes a second call a no-op.
        if (privKey != null) {
            privKey = null;
            ArrayUtil.clear(keyBytesMsb);
        }
    }

    @Override
    public PrivateKey clone() {

        try {
            // Copies by encoding and re-parsing, then carries over the digest settings. Digest
            // state already fed in is not copied, and any DsException yields null.
            PrivateKeyDstuPkcs8 k = new PrivateKeyDstuPkcs8(this.getEncoded(), null, 0, null, algs);
            k.setDigestAlg(this.getDigestOid(), this.getDigestParams());
            return k;
        } catch (DsException e) {
            return null;
        }
    }

    @Override
    public byte[] decryptSessionKey(String algOid, byte[] algParams, byte[] wrappedSessionKey, String tempPubKeyOid, byte[] tempPubKey, byte[] ukm) throws DsException {

        // bit 16: key derivation with GOST 28147 unwrap, bit 1: derivation mode
        int mode = -1;
        // Each OID matches at most one branch. 3.4 gives 17, 3.5 gives 16, 3.7 and 3.4.0 give 1,
        // and 3.8 and 3.5.0 give 0. An unknown OID leaves -1.
        if (algOid.equals("1.2.804.2.1.1.1.1.3.4"))
        {
            mode = 16 | 1;
        }
        if (algOid.equals("1.2.804.2.1.1.1.1.3.5"))
        {
            mode = 16;
        }
        if (algOid.equals("1.2.804.2.1.1.1.1.3.7"))
        {
            mode = 1;
        }
        if (algOid.equals("1.2.804.2.1.1.1.1.3.8"))
        {
            mode = 0;
        }
        if (algOid.equals("1.2.804.2.1.1.1.1.3.4.0"))
        {
            mode = 1;
        }
        if (algOid.equals("1.2.804.2.1.1.1.1.3.5.0"))
        {
            mode = 0;
        }

        if (mode < 0) {
            throw new DsAlgorithmException();
        }
        if (tempPubKey.length < 3 || tempPubKey.length > 68 || tempPubKey[1] > 64) {
            throw new DsAlgorithmException();
        }
        tempPubKey = tempPubKey.clone();
        ArrayUtil.reverse(tempPubKey);
        byte[] pointBytes = ArrayUtil.resizeOf(tempPubKey, tempPubKey.length - 2);      // drop tag and len
        // The point bytes are reversed back only when the temporary key declares big-endian
        // encoding.
        if (tempPubKeyOid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1")) {
            ArrayUtil.reverse(pointBytes);
        }
        int[] addressEl = ecc.fromByteArrayEl(pointBytes);
        EcPoint remotePoint = ecc.ExpandPoint(addressEl);

        byte[] sessionKey;
        if ((mode & 16) != 0) {
            // This path accepts only the one key-wrap algorithm OID given in the algorithm
            // parameters.
            String kalg = Ddec.TryGetElementOid(algParams, "SD");
            if (kalg == null) {
                throw new DsAlgorithmException();
            }
            if (!kalg.equals("1.2.804.2.1.1.1.1.1.1.5")) {
                throw new DsAlgorithmException();
            }
            if(ecdh == null) {
                // This S-box is read from a different element of keyParams than sboxDer.
                byte[] sbox = Ddec.TryGetElementBuf(keyParams, "SxQ");
                ecdh = new EcDHKD(ecc, sbox, true);
            }
            // Bit 1 of mode passes through, so OID 3.4 (mode 17) calls DeriveKeyEx with 3 and OID
            // 3.5 (mode 16) calls it with 2.
            byte[] sharedKey = ecdh.DeriveKeyEx(remotePoint, privKey, 2 | (mode & 1), ukm);
            Gost28147 gost = new Gost28147(gostSBox114n1, sharedKey, true);
            sessionKey = gost.UnwrapKey(wrappedSessionKey, 0, wrappedSessionKey.length);

        } else {
            // This path uses only bit 1 of mode; the derived secret becomes the key of the
            // wrapping algorithm that algs chooses for algOid.
            byte[] sharedKey = ecc.DeriveSharedSecret(privKey, remotePoint, mode&1);
            if (sharedKey == null) {
                throw new DsAlgorithmException();
            }
            SymmetricWrappingAlg keyWrapper = algs.getSymmetricWrappingAlg(algOid, algParams, sharedKey, ukm, 0);
            if (keyWrapper == null) throw new DsAlgorithmException(algOid);
            sessionKey = keyWrapper.unwrap(wrappedSessionKey);
        }
        // A null result from either unwrap path is reported as corrupted data.
        if (sessionKey == null) {
            throw new DsDataCorruptedException("unwrap");
        }

        return sessionKey;
    }

    @Override
    public byte[] digestGet() {
        // The flag is reset before returning, so the hash ends the current digest and the next
        // update starts over.
        digestInitialized = false;
        return digestAlg.getDigest();
    }

    @Override
    public void digestUpdate(byte[] bytes) {
        // lazy init of the digest algorithm
        if (!digestInitialized) {
            // Only this digest OID takes its parameters from the key's sboxDer; every other digest
            // takes getDigestParams.
            if (digestOid.equals("1.2.804.2.1.1.1.1.2.1"))
                digestAlg = algs.getDigestAlg(digestOid, sboxDer, null);   // GOST param
            else
                digestAlg = algs.getDigestAlg(getDigestOid(), getDigestParams(), null);

            if (digestAlg == null) {throw new NullPointerException("No alg " + getDigestOid());}
            digestInitialized = true;
        }
        digestAlg.update(bytes);
    }

    @Override
    protected void finalize() throws Throwable {
        // Wipes the key if cleanup was never called.
        if (privKey != null) {
            cleanup();
        }
        super.finalize();
    }

    @Override
    public byte[] getEncoded() {
        DerEncoder e = new DerEncoder();
        e.SeqBegin();
        // The structure is version, then an algorithm sequence of OID and parameters, then the key
        // octets.
        e.addInteger(0);  // pkcs8 version
        e.SeqBegin();
        e.addOid(keyOid);
        e.addDerParams(keyParams);
        e.SeqEnd();
        // Reversing restores the little-endian order that the constructor reads back, so
        // getEncoded output can be parsed again.
        e.addOctetsReverse(keyBytesMsb);

        e.SeqEnd();
        return e.getEncoded();
    }

    @Override
    public byte[] getPublicKeyInfo() {
        DerEncoder e = new DerEncoder();
        e.SeqBegin();

        // AlgorithmIdentifier
        e.SeqBegin();
        e.addOid(keyOid);
        e.addObject(keyParams);
        e.SeqEnd();

        // PublicKey (BIT STRING)
        e.BitstringBegin();

        // compressed point, little-endian unless the big-endian OID is used
        EcPoint pubKey = ecc.CalcPublicKey(privKey);
        // The public point is recomputed from privKey on every call.
        byte[] pubKeyBytes = ecc.toByteArray(ecc.ShrinkPoint(pubKey));

        if (!keyOid.equals("1.2.804.2.1.1.1.1.3.1.1.1.1")){
            ArrayUtil.reverse(pubKeyBytes);
        }

        e.addOctets(pubKeyBytes);
        e.BitstringEnd();
        e.SeqEnd();
        return e.getEncoded();
    }

    @Override
    public byte[] signatureGet() {
        // Consumes and resets the digest fed through signatureUpdate.
        byte[] hash = digestGet();
        byte[] signature = ecc.Sign(privKey, hash);
        if (internationalMode) {
            // wrap the signature in an <octet-string>
            int signlen = signature.length;
            // A 64-byte signature becomes 66 bytes starting 0x04 0x40, and a 128-byte one becomes
            // 131 bytes starting 0x04 0x81 0x80.
            if (signlen < 128) {
                signature = ArrayUtil.resizeOf(signature, signlen + 2);
                // System.arraycopy copies overlapping ranges as if through a temporary array, so
                // shifting within the same array keeps the bytes intact.
                System.arraycopy(signature, 0, signature, 2, signlen);
                signature[0] = (byte)0x04; // <octet-string>
                signature[1] = (byte)signlen;
            } else {
                signature = ArrayUtil.resizeOf(signature, signlen + 3);
                System.arraycopy(signature, 0, signature, 3, signlen);
                signature[0] = (byte)0x04; // <octet-string>
                signature[1] = (byte)0x81;
                signature[2] = (byte)signlen;
            }
        }
        return signature;
    }

    @Override
    public void signatureUpdate(byte[] bytes) {
        // Signing and digesting share the same digest state.
        digestUpdate(bytes);
    }
}
