/*
 * Defines the factory interface that maps algorithm OID strings and raw parameter bytes to digest,
 * MAC, cipher, key wrap, password-based, RNG, signer and verifier objects. Every lookup here
 * ignores its arguments and reports that nothing is available. A caller gets a working algorithm
 * only from a subclass that overrides the method it needs, and must handle null from every other
 * lookup. The constructor is protected, so instances come from subclasses or this package.
 */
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
    /**
     * One shared zero-length array: final and empty, so no holder can change it.
     */
    static final public byte[] GENERATE = new byte[0];

    /**
     * Protected, so only subclasses and classes in this package can create factories.
     */
    protected CryptoAlgorithmFactory()
    {
    }

    /**
     * Generates random-bytes for the specified byte[] of bytes.
     * @param buf buffer to be filled with the random data.
     */
    public void generateRandom(byte[] buf)
    {
        // The base class has no randomness source, so buf is left untouched and the call always
        // fails with an unchecked exception; a subclass that supplies random data overrides this.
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
        // Null for every OID, so callers must treat null as an unsupported algorithm.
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
        // No cipher is built, and the key bytes are neither read nor copied.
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
        // Null means no HMAC for this OID; the key is not used.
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
        // Like getHmacAlg, null whatever the OID, params or key.
        return null;
    }


    /**
     * Constructs the algorithm for password-based encryption or message authentication.
     * @param password the password for the algorithm.
     * @param oid the algorithm OID string.
     * @param params optional parameters. May be null.
     * @return {@link PasswordBasedAlg}
     */
    public PasswordBasedAlg getPasswordBasedAlg(String password, String oid, byte[] params)
    {
        // The password is neither used nor stored by the base class.
        return null;
    }


    /**
     * Constructs the algorithm for password-based encryption or message authentication,
     * with specified additional algorithm parameters.
     * @param password the password for the algorithm.
     * @param oid the algorithm OID string.
     * @param salt the salt for the key derivation.
     * @param iterations the iteration count of the key derivation.
     * @param prfOid the HMAC (pseudo-random function) OID string of the key derivation. May be null.
     * @param encOid the encryption or MAC algorithm OID string that will be used. May be null.
     * @return {@link PasswordBasedAlg}
     */
    public PasswordBasedAlg getPasswordBasedAlg(String password, String oid, byte[] salt,
                                                int iterations, String prfOid, String encOid)
    {
        // None of the salt, iteration count or OIDs are checked here; the result is null
        // regardless.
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
        // Neither form of input is read, and null means no generator.
        return null;
    }


    /**
     * Constructs the signature component. <br>
     * @param data the key data.
     * @param oid the key algorithm OID string. May be null when data names it.
     * @param keyLen the key length.
     * @param params the signature algorithm parameters. May be null.
     * @return {@link PrivateKey}
     */
    public PrivateKey getSignerAlg(byte[] data, String oid, int keyLen, byte[] params)
    {
        // Null for every key; data is not parsed.
        return null;
    }


    /**
     * Constructs the symmetric key algorithm for wrapping another key. <br>
     * @param oid the algorithm OID string.
     * @return {@link SymmetricWrappingAlg}
     */
    public SymmetricWrappingAlg getSymmetricWrappingAlg(String oid, byte[] params, byte[] key, byte[] ukm, int flags)
    {
        // ukm and flags are ignored as well, and the result is null for every OID.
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
        // No verifier is built, and the certificate is not examined.
        return null;
    }


    public KeyWrapAlg getWrapAlg(int schema, Certificate certificate) {
        // Passes a null OID, leaving the three-argument form to work from the schema and
        // certificate alone.
        return getWrapAlg(schema, certificate, null);
    }

    /**
     * Constructs the asymmetric key algorithm for wrapping another key.
     * @param schema the key wrap schema flags.
     * @param certificate the certificate. May be null.
     * @param oid the algorithm OID string. May be null.
     * @return {@link KeyWrapAlg}
     */
    public KeyWrapAlg getWrapAlg(int schema, Certificate certificate, String oid)
    {
        // Null for any schema flags, certificate or OID.
        return null;
    }

}
