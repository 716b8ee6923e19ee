package ua.minevan.DsLib.Algorithms;

import java.util.Random;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;

/**
 * Factory for constructing various standard algorithms.
 * Every method of this base class returns null or throws; subclasses supply the algorithms.
 */
public class CryptoAlgorithmFactory
{
    static final public byte[] GENERATE = new byte[0];

    protected CryptoAlgorithmFactory()
    {
    }

    /**
     * Generates random-bytes for the specified byte[] of bytes.
     * @param buf buffer to be filled with the random data.
     */
    public void generateRandom(byte[] buf)
    {
        throw new ClassCastException("rng not implemented");
    }


    /**
     * Constructs the message digest algorithm, specified by the OID string.
     * @param oid the algorithm OID string.
     * @param params optional parameters for the algorithm. May be null.
     * @param certificate the relative certificate. May be null.
     * @return {@link MessageDigestAlg}
     */
    public MessageDigestAlg getDigestAlg(String oid, byte[] params, Certificate certificate)
    {
        return null;
    }


    /**
     * Constructs the encryption algorithm, specified by the OID string. <br>
     * @param oid the algorithm OID string.
     * @param opt optional parameters. May be null.
     * @param key key octets that will be used in the algorithm.
     * @return {@link ContentEncryptionAlg}
     */
    public ContentEncryptionAlg getEncryptionAlg(String oid, byte[] opt, byte[] key)
    {
        return null;
    }


    /**
     * Constructs the HMAC-digest algorithm, specified by the algorithm OID string. <br>
     * @param oid the algorithm OID string.
     * @param params optional parameters. May be null.
     * @param key key for the HMAC.
     * @return {@link MessageDigestAlg}
     */
    public MessageDigestAlg getHmacAlg(String oid, byte[] params, byte[] key)
    {
        return null;
    }


    /**
     * Constructs the MAC (message authentication code) algorithm, specified by the OID string. <br>
     * @param oid the algorithm OID string.
     * @param params optional parameters for the algorithm. May be null.
     * @param key key for the MAC.
     * @return {@link MessageDigestAlg}
     */
    public MessageDigestAlg getMacingAlg(String oid, byte[] params, byte[] key)
    {
        return null;
    }


    /**
     * Constructs the algorithm for password-based encryption or message authentication.
     * @param oid the algorithm OID string.
     * @param password the password for the algorithm.
     * @param params optional parameters. May be null.
     * @return {@link PasswordBasedAlg}
     */
    public PasswordBasedAlg getPasswordBasedAlg(String oid, String password, byte[] params)
    {
        return null;
    }


    /**
     * Constructs the algorithm for password-based encryption or message authentication,
     * with specified additional algorithm parameters.
     * @param oid the algorithm OID string.
     * @param password the password for the algorithm.
     * @param algOpt optional data of the oid and parameters.
     * @param keyLen specifies the key length for the encryption algorithm.
     * @param encryptOid specifies the encryption algorithm OID string that will be used.
     * @param macOid specifies the message digest algorithm OID string that will be used.
     * @return {@link PasswordBasedAlg}
     */
    public PasswordBasedAlg getPasswordBasedAlg(String oid, String password, byte[] algOpt,
                                                int keyLen, String encryptOid, String macOid)
    {
        return null;
    }


    /**
     * Constructs the random number generator (RNG) algorithm. <br>
     * @param isOid indicates whether the data is an algorithm OID or the "seed" material for the RNG.
     * @param length the data length.
     * @param oidOrEntropy the algorithm OID string or the "seed" material for the RNG.
     * @return {@link java.util.Random}
     */
    public Random getRandomNumberAlg(boolean isOid, int length, byte[] oidOrEntropy)
    {
        return null;
    }


    /**
     * Constructs the signature component. <br>
     * @param data the key data.
     * @param password the password.
     * @param sigAlgId the signature algorithm identifier.
     * @param params the signature algorithm parameters. May be null.
     * @return {@link PrivateKey}
     */
    public PrivateKey getSignerAlg(byte[] data, String password, int sigAlgId, byte[] params)
    {
        return null;
    }


    /**
     * Constructs the symmetric key algorithm for wrapping another key. <br>
     * @param oid the algorithm OID string.
     * @return {@link SymmetricWrappingAlg}
     */
    public SymmetricWrappingAlg getSymmetricWrappingAlg(String oid, byte[] body, byte[] params, byte[] keyAgreement, int embedBody)
    {
        return null;
    }


    /**
     * Constructs the verifying algorithm for public-key signatures, specified by the OID string. <br>
     * @param oid the algorithm OID string.
     * @param algParams the algorithm parameters in ASN.1 DER encoded format. May be null.
     * @param signOid the optional signature algorithm OID string. May be null.
     * @param signParams the optional signature algorithm parameters in ASN.1 DER encoded format. May be null.
     * @param certificate the signer certificate.
     * @return {@link MessageVerifierAlg}
     */
    public MessageVerifierAlg getVerifierAlg(String oid, byte[] algParams, String signOid, byte[] signParams,
                                             Certificate certificate)
    {
        return null;
    }


    public KeyWrapAlg getWrapAlg(int keyAlg, Certificate certificate) {
        return getWrapAlg(keyAlg, certificate, null);
    }

    /**
     * Constructs the asymmetric key algorithm for wrapping another key.
     * @param keyAlg the key agreement algorithm.
     * @param certificate the certificate. May be null.
     * @param oid the algorithm OID string. May be null.
     * @return {@link KeyWrapAlg}
     */
    public KeyWrapAlg getWrapAlg(int keyAlg, Certificate certificate, String oid)
    {
        return null;
    }

}
