/*
 * Sets up password-based encryption or MAC with keys from PBKDF2 over an HMAC. One constructor
 * takes the salt, iterations, PRF and cipher OIDs directly; the other parses them from DER PBES2
 * parameters. Both choose by the scheme OID's suffix: 13 builds an encryptor, 14 builds a MAC, and
 * any other suffix leaves both null. A first algorithm instance supplies the key size (and, in the
 * first constructor, its default parameters). genPbKdf2 derives that many bytes, a second instance
 * is built with them, and the local key copy is then cleared.
 */
package ua.minevan.DsLib.Algorithms;

import java.io.UnsupportedEncodingException;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;

public class PasswordBasedPBES2 extends PasswordBasedAlg {

    private String oid;
    private byte[] salt;
    private int iterations;
    private String prfOid;
    private String encOid;
    private byte[] encParam;
    private ContentEncryptionAlg encryptor;
    private MessageDigestAlg digester;

    public PasswordBasedPBES2(String password, String oid, byte[] salt, int iterations, String prfOid, String encOid,
            CryptolibAlgFactory algs) {
        this.oid = oid;
        this.salt = salt;
        this.iterations = iterations;
        this.prfOid = prfOid;
        this.encOid = encOid;
        if (oid.endsWith("13")) {
            encryptor = algs.getEncryptionAlg(this.encOid, null, null);
            if (encryptor != null) {
                // getParams later writes whatever parameters this cipher produced when given none.
                encParam = encryptor.getParams();
                byte[] key = genPbKdf2(password, algs, encryptor.getKeySize());
                encryptor = algs.getEncryptionAlg(this.encOid, encParam, key);
                ArrayUtil.clear(key);
            }
        }
        if (oid.endsWith("14")) {
            digester = algs.getMacingAlg(this.encOid, null, null);
            if (digester != null) {
                encParam = digester.getParams();
                // The MAC key length is the digester's block size, not its output size.
                byte[] key = genPbKdf2(password, algs, digester.getBlockSize());
                digester = algs.getMacingAlg(this.encOid, encParam, key);
                ArrayUtil.clear(key);
            }
        }
    }

    public PasswordBasedPBES2(String password, String oid, byte[] algParam, CryptoAlgorithmFactory algs)
            throws DsException {
        this.oid = oid;
        // Only PBKDF2 is accepted as the key-derivation function; any other OID, or an absent one,
        // throws DsAlgorithmException.
        String kdfOid = Ddec.TryGetElementOid(algParam, "SSD");
        if (kdfOid == null || !kdfOid.equals("1.2.840.113549.1.5.12"))
            throw new DsAlgorithmException("unknown PbeKdf");
        // The PRF is optional in the parameters; when it is absent, a fixed default OID is used.
        prfOid = Ddec.TryGetElementOid(algParam, "SSd SqioiSD");
        if (prfOid == null)
            prfOid = "1.3.6.1.5.5.8.1.2";
        salt = Ddec.TryGetElementBuf(algParam, "SSd SQ");
        try {
            // An iteration count that cannot be read turns the DdecException into
            // DsDataCorruptedException.
            iterations = Ddec.DerGetElementInt(algParam, "SSd SqI");
        } catch (DdecException exc) {
            throw new DsDataCorruptedException("kdf2");
        }
        encOid = Ddec.TryGetElementOid(algParam, "SsSD");
        encParam = Ddec.TryGetElementBuf(algParam, "SsSdx");
        if (oid.endsWith("13")) {
            // This instance only provides getKeySize; it is replaced by one built with the derived
            // key and encParam.
            encryptor = algs.getEncryptionAlg(encOid, null, new byte[64]);
            if (encryptor != null) {
                byte[] realKey = genPbKdf2(password, algs, encryptor.getKeySize());
                encryptor = algs.getEncryptionAlg(encOid, encParam, realKey);
                ArrayUtil.clear(realKey);
            }
        }
        if (oid.endsWith("14")) {
            // This instance only provides getBlockSize; it is replaced by one keyed with the
            // derived bytes.
            digester = algs.getMacingAlg(encOid, null, new byte[64]);
            if (digester != null) {
                byte[] realKey = genPbKdf2(password, algs, digester.getBlockSize());
                digester = algs.getMacingAlg(encOid, encParam, realKey);
                ArrayUtil.clear(realKey);
            }
        }
    }

    /**
     * The UTF-8 password keys the HMAC for prfOid. Block i is U1 xor ... xor Uc, where U1 =
     * HMAC(salt || i as 4 big-endian bytes), Uj = HMAC(Uj-1) and c is iterations. Whole blocks are
     * concatenated until there are at least generatedKeyLen bytes, so a 20-byte HMAC and a 32-byte
     * request return 40 bytes. With iterations 0 or 1, each block is just U1.
     */
    protected byte[] genPbKdf2(String password, CryptoAlgorithmFactory algs, int generatedKeyLen) {
        byte[] passwordBytes = new byte[0];
        try {
            passwordBytes = password.getBytes("UTF8");
        } catch (UnsupportedEncodingException exc) {
        }
        MessageDigestAlg digest = algs.getHmacAlg(this.prfOid, null, passwordBytes);
        byte[] index = new byte[] { 0, 0, 0, 0 };
        byte[] key = null;
        do {
            // Incrementing before use makes the first block index 1.
            index[index.length - 1]++;
            digest.update(salt);
            digest.update(index);
            byte[] block = digest.getDigest();
            byte[] U = block;
            for (int i = 1; i < this.iterations; i++) {
                digest.update(U);
                U = digest.getDigest();
                for (int j = 0; j < U.length; j++)
                    block[j] ^= U[j];
            }
            if (key == null)
                key = block;
            else {
                key = ArrayUtil.resizeOf(key, key.length + block.length);
                System.arraycopy(block, 0, key, key.length - block.length, block.length);
            }
        } while (key.length < generatedKeyLen);
        // Only the password copy is cleared here; the returned key belongs to the caller, and the
        // constructors clear it after use.
        ArrayUtil.clear(passwordBytes);
        return key;
    }

    public MessageDigestAlg getDigester() {
        return digester;
    }

    public ContentEncryptionAlg getEncryptor() {
        return encryptor;
    }

    public int getIterations() {
        return iterations;
    }

    public String getKdf2PrfOid() {
        return prfOid;
    }

    @Override
    public String getOid() {
        return oid;
    }

    public byte[] getParams() {
        DerEncoder pbes2Algs = new DerEncoder();
        pbes2Algs.SeqBegin(); // PBES2-params
        pbes2Algs.SeqBegin(); // keyDerivationFunc
        pbes2Algs.addOid("1.2.840.113549.1.5.12"); // pkcs5PBKDF2
        pbes2Algs.SeqBegin(); // PBKDF2-params
        pbes2Algs.addOctets(salt);
        pbes2Algs.addInteger(iterations);
        pbes2Algs.SeqBegin(); // prf
        pbes2Algs.addOid(prfOid);
        pbes2Algs.addNull();
        pbes2Algs.SeqEnd();
        pbes2Algs.SeqEnd(); // PBKDF2-params
        pbes2Algs.SeqEnd(); // keyDerivationFunc
        pbes2Algs.SeqBegin(); // encryptionScheme
        pbes2Algs.addOid(encOid);
        pbes2Algs.addDerParams(encParam);
        pbes2Algs.SeqEnd();
        pbes2Algs.SeqEnd(); // PBES2-params
        return pbes2Algs.getEncoded();
    }

    public String getPbe2EncOid() {
        return encOid;
    }

    public byte[] getSalt() {
        return salt;
    }

}
