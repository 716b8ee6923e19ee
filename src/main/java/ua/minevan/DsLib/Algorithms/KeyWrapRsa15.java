/*
 * Encrypts a content key with RSA PKCS#1 v1.5 padding to the public key read from the
 * certificate's SubjectPublicKeyInfo. The cipher is set up at construction; wrap stores its result
 * for getWrappedKey.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import ua.minevan.DsLib.Certificate;

/**
 * Key transport: the content key is encrypted with RSA PKCS#1 v1.5 to the certificate's public
 * key. There is no ephemeral key, so the recipient is written as a key-transport recipient.
 */
public class KeyWrapRsa15 extends KeyWrapAlg
{
	private final Cipher rsa;
	private byte[] wrappedKey;

	KeyWrapRsa15(int schema, Certificate c, CryptoAlgorithmFactory algs) throws GeneralSecurityException
	{
		rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// A certificate whose key RSA cannot read makes construction throw here.
		rsa.init(Cipher.ENCRYPT_MODE,
				KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(c.getPublicKeyInfo())));
	}

	@Override
	public String getOid() {
		return "1.2.840.113549.1.1.1";
	}

	@Override
	public byte[] getParams() {
		// A DER NULL: tag 05, length 0.
		return new byte[] { 0x05, 0x00 };
	}

	@Override
	public byte[] getEphemeralKey() {
		return null;
	}

	@Override
	public byte[] getWrappedKey() {
		return wrappedKey;
	}

	@Override
	public boolean wrap(byte[] keyToWrap) {
		try {
			wrappedKey = rsa.doFinal(keyToWrap);
		} catch (GeneralSecurityException e) {
			// A failed encryption leaves null, so getWrappedKey returns null and wrap returns
			// false.
			wrappedKey = null;
		}
		return wrappedKey != null;
	}
}
