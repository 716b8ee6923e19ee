package ua.minevan.DsLib.Algorithms;

/**
 * Password-based algorithm: key derivation with salt and iterations.
 * Returns: content encryptor, digester.
 */
public abstract class PasswordBasedAlg {
    /**
     * Implementations set either the encryptor or the MAC digester; the other getter may return
     * null.
     */
    public abstract MessageDigestAlg getDigester();

    public abstract ContentEncryptionAlg getEncryptor();

    public abstract int getIterations();

    public abstract String getKdf2PrfOid();

    public abstract String getOid();

    public abstract byte[] getParams();

    public abstract String getPbe2EncOid();

    public abstract byte[] getSalt();
}
