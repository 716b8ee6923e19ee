/*
 * Resolves algorithm OIDs, which arrive as dotted strings, into digest, cipher, MAC,
 * password-based, signer, key-wrap and verifier objects built on the standard Java crypto provider
 * names, and hands any OID it does not recognize to the same method in CryptolibAlgFactory.
 * Several methods reuse getDigestAlg to turn a hash OID into a MessageDigestAlg, so adding a hash
 * there makes it available to the HMAC, verifier, wrapping and PBES1 paths. Recognized OIDs whose
 * provider lookup fails return null instead of falling back. Most constructed objects also receive
 * this factory, so they can request further algorithms from it.
 */
package ua.minevan.DsLib.Algorithms;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyEcdsaPkcs8;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyRsaPkcs8;
import ua.minevan.DsLib.Utils.Ddec;

/**
 * Main implementation of CryptoAlgorithmFactory with fall-back to CryptolibAlgFactory.
 * 
 * @see CryptolibAlgFactory
 */
public class InternationalAlgFactory extends CryptolibAlgFactory
{
	/**
	 * Each recognized OID is mapped to a fixed algorithm. The last argument to MessageDigestJCA is
	 * 0x40 (64) for SHA-1, SHA-224, SHA-256 and MD5, and 0x80 (128) for SHA-384 and SHA-512. This
	 * matches the input block size in bytes of each hash. The SHA-3 argument is the output size in
	 * bits: 0xe0 is 224 and 0x200 is 512.
	 */
	@Override
	public MessageDigestAlg getDigestAlg(String oid, byte[] params, Certificate cert)
	{
		try
		{
			if (oid.equals("1.3.14.3.2.26"))
				return new MessageDigestJCA(oid, "SHA-1", 0x40);
			if (oid.equals("2.16.840.1.101.3.4.2.4"))
				return new MessageDigestJCA(oid, "SHA-224", 0x40);
			if (oid.equals("2.16.840.1.101.3.4.2.1"))
				return new MessageDigestJCA(oid, "SHA-256", 0x40);
			if (oid.equals("2.16.840.1.101.3.4.2.2"))
				return new MessageDigestJCA(oid, "SHA-384", 0x80);
			if (oid.equals("2.16.840.1.101.3.4.2.3"))
				return new MessageDigestJCA(oid, "SHA-512", 0x80);
			if (oid.equals("1.2.840.113549.2.5"))
				return new MessageDigestJCA(oid, "MD5", 0x40);
			if (oid.equals("2.16.840.1.101.3.4.2.7"))
				return new MessageDigestSha3(0xe0);
			if (oid.equals("2.16.840.1.101.3.4.2.8"))
				return new MessageDigestSha3(0x100);
			if (oid.equals("2.16.840.1.101.3.4.2.9"))
				return new MessageDigestSha3(0x180);
			if (oid.equals("2.16.840.1.101.3.4.2.10"))
				return new MessageDigestSha3(0x200);
		}
		catch (NoSuchAlgorithmException exc)
		{
			// A recognized OID whose provider is missing yields null and is not retried in the
			// superclass.
			return null;
		}

		return super.getDigestAlg(oid, params, cert);
	}

	@Override
	public ContentEncryptionAlg getEncryptionAlg(String oid, byte[] params, byte[] key)
	{
		// Decides between AES and other ciphers by looking only at the first and third characters
		// of the OID, so the OID must have at least three characters. OIDs that start with "0.4"
		// pass both this test and the DES test below.
		if (((oid.charAt(0) == '2' && oid.charAt(2) == '1') || (oid.charAt(0) == '0' && oid.charAt(2) == '4')))
		{	// AES
			// The mode packs the key size in bits into bits 4 to 8 and the chaining mode into the
			// low nibble. For example, 0xC2 gives 0xC0 = 192 bits and nibble 2, which is CBC.
			int mode = 0;
			if (oid.equals("2.16.840.1.101.3.4.1.1"))
				mode = 0x81;		// ECB
			if (oid.equals("2.16.840.1.101.3.4.1.2"))
				mode = 0x82;		// CBC
			if (oid.equals("2.16.840.1.101.3.4.1.4"))
				mode = 0x84;		// CFB
			if (oid.equals("2.16.840.1.101.3.4.1.21"))
				mode = 0xC1;		// ECB
			if (oid.equals("2.16.840.1.101.3.4.1.22"))
				mode = 0xC2;		// CBC
			if (oid.equals("2.16.840.1.101.3.4.1.24"))
				mode = 0xC4;		// CFB
			if (oid.equals("2.16.840.1.101.3.4.1.41"))
				mode = 0x101;		// ECB
			if (oid.equals("2.16.840.1.101.3.4.1.42"))
				mode = 0x102;		// CBC
			if (oid.equals("2.16.840.1.101.3.4.1.44"))
				mode = 0x104;		// CFB

			// Padding defaults to 7. It is set to 0 only for the "0.4.0.127.0.7.2.2.4." family
			// below.
			int pad = 7;
			// Only suffixes .2, .3 and .4 are handled as AES. An OID ending in ".1" keeps mode 0
			// here, skips the AES block, and is then caught by the DES branch as a 16-byte 3DES
			// key.
			if (mode == 0 && oid.startsWith("0.4.0.127.0.7.2.2.4."))
			{
				pad = 0;
				if (oid.endsWith(".2")) mode = 0x82; 		// CBC
				if (oid.endsWith(".3")) mode = 0xC2; 		// CBC
				if (oid.endsWith(".4")) mode = 0x102; 		// CBC
			}
			if (mode > 0)
			{
				byte[] generatedKey = null;
				byte[] generatedIV = null;

				// A new IV is made when both key and params are null, or when params is the
				// GENERATE array, which is compared by reference rather than by content. The
				// 18-byte buffer holds the two header bytes 4 and 16, followed by 16 random bytes.
				if ((key == null && params == null) || params == GENERATE) 
				{
					generatedIV = new byte[18];
					generateRandom(generatedIV);
					generatedIV[0] = 4;
					generatedIV[1] = 16;
					params = generatedIV;
				}
				if (key == null)
				{
					// The key length in bytes is taken from the size bits of the mode. For
					// example, 0x102 & 0x1F0 = 0x100 = 256 bits, which gives 32 bytes.
					generatedKey = new byte[(mode & 0x1F0) / 8];
					generateRandom(generatedKey);
					key = generatedKey;
				}

				try
				{
					// The first argument is the key size in bits and the second is the
					// chaining-mode nibble. For example, 0x84 splits into 128 and 4.
					ContentEncryptionAes cea = new ContentEncryptionAes(mode & 0x1F0, mode & 0xF, pad, params, key);

					// Erase buffer with generated Key
					if (generatedKey != null) Arrays.fill(generatedKey, (byte) 0);

					return cea;
				}
				catch (NoSuchAlgorithmException exc)
				{
					return null;
				}
			}
		}
		// For DES, the mode is the key length in bytes: 8 for single DES, 16 for two-key 3DES and
		// 24 for three-key 3DES. It is also the size of the generated key.
		if (oid.charAt(0) == '1' ||
			(oid.charAt(0) == '0' && oid.charAt(2) == '4'))
		{	// DES
			int mode = 0;
			if (oid.equals("1.3.14.3.2.7"))
				mode = 8;
			if (oid.equals("1.3.36.3.1.1.2.1"))
				mode = 8;
			if (oid.equals("1.2.840.113549.3.7"))
				mode = 24;
			if (oid.equals("1.3.36.3.1.3.2.1"))
				mode = 24;
			if (oid.equals("1.2.840.113549.1.12.1.3"))
				mode = 24;
			if (oid.equals("1.2.840.113549.1.12.1.4"))
				mode = 16;
			
			int pad = 7;
			if (mode == 0 && oid.startsWith("0.4.0.127.0.7.2.2.4."))
			{
				pad = 0;
				if (oid.endsWith(".1")) mode = 16;
			}

		
			if (mode > 0)
			{
				byte[] generatedKey = null;
				byte[] generatedIV = null;

				if ((key == null && params == null) || params == GENERATE) 
				{
					// The generated IV has the same two-byte header layout as in the AES path, but
					// with length byte 8 and 8 random bytes, for 10 bytes in total.
					generatedIV = new byte[10];
					generateRandom(generatedIV);
					generatedIV[0] = 4;
					generatedIV[1] = 8;
					params = generatedIV;
				}
				if (key == null)
				{
					generatedKey = new byte[mode];
					generateRandom(generatedKey);
					key = generatedKey;
				}

				try
				{
					// The first argument 0 selects the DES family. The same constructor with first
					// argument 2 is used for RC2 below.
					ContentEncryptionDesRc2 cea = new ContentEncryptionDesRc2(0, mode, 2, pad, params, key);

					// Erase buffer with generated Key
					if (generatedKey != null) Arrays.fill(generatedKey, (byte) 0);

					return cea;
				}
				catch (NoSuchAlgorithmException exc)
				{
					return null;
				}
			}
		}

		// For RC2, the low byte of the mode is the key length in bytes and the 0x200 bits mark the
		// family. 0x210 gives 16 bytes, 0x205 gives 5 bytes, and 0x200 gives 0 bytes.
		if (oid.charAt(5) == '4')
		{	// RC2
			int mode = 0;
			if (oid.equals("1.2.840.113549.1.12.1.5"))
				mode = 0x210;
			if (oid.equals("1.2.840.113549.1.12.1.6"))
				mode = 0x205;
			if (oid.equals("1.2.840.113549.3.2"))
				mode = 0x200;
			
			if (mode > 0)
			{
				byte[] generatedKey = null;
				byte[] generatedIV = null;

				// Builds a 15-byte params block: a fixed 7-byte prefix, then 8 random IV bytes
				// copied in at offset 7. Because these generated parameters fix the key size, the
				// mode is forced to 0x210 here, so a generated key is then 16 bytes.
				if ((key == null && params == null) || params == GENERATE) 
				{
					byte[] hashIV = new byte[8];
					generateRandom(hashIV);
					generatedIV = new byte[15];
					System.arraycopy(hashIV, 0, generatedIV, 7, 8);
					generatedIV[0] = 0x30;
					generatedIV[1] = 0x0D;
					generatedIV[2] = 0x02;
					generatedIV[3] = 0x01;
					generatedIV[4] = 0x3A;
					generatedIV[5] = 0x04;
					generatedIV[6] = 0x08;
					params = generatedIV;
					// Generated parameters always describe a 128-bit RC2 key
					mode = 0x210;
				}
						
				if (key == null)
				{
					generatedKey = new byte[mode & 0xFF];
					generateRandom(generatedKey);
					key = generatedKey;
				}

				// This test holds for all three RC2 mode values above. The low byte passes on the
				// key length, and padding is fixed at 7.
				if ((mode & 0xFF00) == 0x200)
				{
					try
					{
						ContentEncryptionDesRc2 cea = new ContentEncryptionDesRc2(2, mode & 0xFF, 2, 7, params, key);

						// Erase buffer with generated Key
						if (generatedKey != null) Arrays.fill(generatedKey, (byte) 0);

						return cea;
					}
					catch (NoSuchAlgorithmException exc)
					{
						return null;
					}
				}
			}
		}
		
		return super.getEncryptionAlg(oid, params, key);
	}

	/**
	 * Rewrites an HMAC OID to the OID of its underlying hash, using the same hash OIDs that
	 * getDigestAlg recognizes, then defers to the superclass. Because the tests form an else-if
	 * chain, at most one rewrite applies, and unknown OIDs are passed through unchanged.
	 */
	@Override
	public MessageDigestAlg getHmacAlg(String oid, byte[] params, byte[] key)
	{
		if (oid.equals("1.2.840.113549.2.7") || oid.equals("1.3.6.1.5.5.8.1.2")) oid = "1.3.14.3.2.26";
		else
		if (oid.equals("1.2.840.113549.2.9")) oid = "2.16.840.1.101.3.4.2.1";
		else
		if (oid.equals("1.2.840.113549.2.10")) oid = "2.16.840.1.101.3.4.2.2";
		else
		if (oid.equals("1.2.840.113549.2.11")) oid = "2.16.840.1.101.3.4.2.3";
		else
		if (oid.equals("1.2.840.113549.2.8")) oid = "2.16.840.1.101.3.4.2.4";
		else
		if (oid.equals("1.3.6.1.5.5.8.1.1")) oid = "1.2.840.113549.2.5";
		else
		if (oid.equals("2.16.840.1.101.3.4.2.13")) oid = "2.16.840.1.101.3.4.2.7";
		else
		if (oid.equals("2.16.840.1.101.3.4.2.14")) oid = "2.16.840.1.101.3.4.2.8";
		else
		if (oid.equals("2.16.840.1.101.3.4.2.15")) oid = "2.16.840.1.101.3.4.2.9";
		else
		if (oid.equals("2.16.840.1.101.3.4.2.16")) oid = "2.16.840.1.101.3.4.2.10";

		return super.getHmacAlg(oid, params, key);
	}

	@Override
	public MessageDigestAlg getMacingAlg(String oid, byte[] params, byte[] key)
	{
		// Both OID families map onto the same CMAC mode values: 0x80, 0xC0 and 0x100 give 128-,
		// 192- and 256-bit AES, extracted by mode & 0x1F0. The second argument, 8, is the same in
		// every case.
		int mode = 0;
		if (oid.startsWith("2.16.840.1.101.3.4.1."))
		{	// AES
			if (oid.endsWith(".2")) mode = 0x80;  		// CMAC
			if (oid.endsWith(".22")) mode = 0xC0;  	// CMAC
			if (oid.endsWith(".42")) mode = 0x100;  	// CMAC
		}
		if (oid.startsWith("0.4.0.127.0.7.2.2.4."))
		{
			if (oid.endsWith(".2")) mode = 0x80;  		// CMAC
			if (oid.endsWith(".3")) mode = 0xC0;  		// CMAC
			if (oid.endsWith(".4")) mode = 0x100;  	// CMAC
		}

		// When a CMAC mode was found, the method always returns here, either the object or null on
		// a provider failure. It never reaches the 3DES checks or the superclass.
		if (mode != 0)
		try
		{
			return new MacingAesCMAC(mode & 0x1F0, 8, params, key);
		}
		catch (NoSuchAlgorithmException exc)
		{
			return null;
		}
		
		// After the CMAC suffixes, this family still accepts ".1", ".1/p1" and ".1/p7". These
		// choose 0, 1 or 7 as the third argument, with a 16-byte key size. Any other suffix falls
		// through to the superclass.
		if (oid.startsWith("0.4.0.127.0.7.2.2.4."))
		{	
			try
			{
				if (oid.endsWith(".1"))
					return new MacingDes3SMAC(16, 8, 0, params, key);
				if (oid.endsWith(".1/p1"))
					return new MacingDes3SMAC(16, 8, 1, params, key);		
				if (oid.endsWith(".1/p7"))
					return new MacingDes3SMAC(16, 8, 7, params, key);		
			}
			catch (NoSuchAlgorithmException exc)
			{
				return null;
			}
		}

		return super.getMacingAlg(oid, params, key);
	}

	@Override
	public PasswordBasedAlg getPasswordBasedAlg(String password, String oid, byte[] params)
	{
		// The range test compares the OID strings lexicographically, not numerically. Any string
		// that sorts between the two bounds is therefore treated as PBES1, whose digest is always
		// the SHA-1 OID.
		if (oid.compareTo("1.2.840.113549.1.12.1.1") >= 0 &&
			oid.compareTo("1.2.840.113549.1.12.1.6") <= 0)
		{
			// Salt and iteration count are read from the encoded params by Ddec path lookups. The
			// values are passed on as returned, even when the lookup finds nothing.
			byte[] salt = Ddec.TryGetElementBuf(params, "SosQ");
			int iterations = Ddec.TryGetElementInt(params, "SosqI");

			MessageDigestAlg digestAlg = getDigestAlg("1.3.14.3.2.26", null, null);
			return new PasswordBasedPBES1(password, oid, digestAlg, salt, iterations, this);
		}

		return super.getPasswordBasedAlg(password, oid, params);
	}

	/**
	 * This overload takes salt and iterations directly. For PBES1, the PRF and encryption OIDs are
	 * not used, and they reach only the superclass.
	 */
	@Override
	public PasswordBasedAlg getPasswordBasedAlg(String password, String oid, byte[] salt, int iterations, String prfOid, String encOid)
	{
		if (oid.compareTo("1.2.840.113549.1.12.1.1") >= 0 &&
			oid.compareTo("1.2.840.113549.1.12.1.6") <= 0)
		{
			MessageDigestAlg digestAlg = getDigestAlg("1.3.14.3.2.26", null, null);
			return new PasswordBasedPBES1(password, oid, digestAlg, salt, iterations, this);
		}

		return super.getPasswordBasedAlg(password, oid, salt, iterations, prfOid, encOid);
	}

	@Override
	public PrivateKey getSignerAlg(byte[] keyInfo, String publicKeyOid, int keyLen, byte[] params)
	{
		// When no OID is given, it is read from the encoded key info. If it is still null, both
		// checks below fail and the superclass decides.
		if (publicKeyOid == null)
			publicKeyOid = Ddec.TryGetElementOid(keyInfo, "SiSD");

		if (publicKeyOid != null && publicKeyOid.equals("1.2.840.113549.1.1.1"))
			try
			{
				// A DsException from parsing an RSA or EC key returns null instead of falling back
				// to the superclass.
				return new PrivateKeyRsaPkcs8(keyInfo, publicKeyOid, keyLen, params, this);
			}
			catch (DsException exc)
			{
				return null;
			}
		if (publicKeyOid != null && publicKeyOid.equals("1.2.840.10045.2.1"))
			try
			{
				return new PrivateKeyEcdsaPkcs8(keyInfo, publicKeyOid, keyLen, params, this);
			}
			catch (DsException exc)
			{
				return null;
			}


		return super.getSignerAlg(keyInfo, publicKeyOid, keyLen, params);
	}

	@Override
	public SymmetricWrappingAlg getSymmetricWrappingAlg(String oid, byte[] params, byte[] key, byte[] ukm, int flags)
	{
		String digestAlgOid = null;

		// The wrapping OID selects a hash: the first family always uses SHA-1. For the second
		// family, the single digit after the final dot picks the hash. For example,
		// "1.3.132.1.11.1" ends in '1', which gives the SHA-256 OID. A digit outside 0 to 3, or
		// more than one digit, leaves no hash, and the superclass handles the call.
		if (oid.startsWith("1.3.133.16.840.63.0."))
			digestAlgOid = "1.3.14.3.2.26";
		else
		if (oid.startsWith("1.3.132.1.1") && oid.charAt(oid.length() - 2) == '.')
			switch (oid.charAt(oid.length() - 1))
			{
				case '0': digestAlgOid = "2.16.840.1.101.3.4.2.4"; break;
				case '1': digestAlgOid = "2.16.840.1.101.3.4.2.1"; break;
				case '2': digestAlgOid = "2.16.840.1.101.3.4.2.2"; break;
				case '3': digestAlgOid = "2.16.840.1.101.3.4.2.3"; break;
			}
			
		if (digestAlgOid != null && params != null)
		{
			// The key-encryption OID is read from params. Only the 3DES wrap OID and the three AES
			// wrap OIDs are handled here. AES gets a key length of 128, 192 or 256 bits.
			String encAlgOid = Ddec.TryGetElementOid(params, "SD");
			if (encAlgOid != null)
			{	
				if (encAlgOid.equals("1.2.840.113549.1.9.16.3.6"))	// 3DES
				{
					MessageDigestAlg digestAlg = getDigestAlg(digestAlgOid, null, null);
					return new SymmetricWrappingDes3(oid, params, key, ukm, digestAlg, this);
				}
				
				int len = 0;
				if (encAlgOid.equals("2.16.840.1.101.3.4.1.5")) len = 128;
				if (encAlgOid.equals("2.16.840.1.101.3.4.1.25")) len = 192;
				if (encAlgOid.equals("2.16.840.1.101.3.4.1.45")) len = 256;
				if (len != 0)
				{	// AES
					MessageDigestAlg digestAlg = getDigestAlg(digestAlgOid, null, null);
					return new SymmetricWrappingAes(oid, params, len, key, ukm, digestAlg, this);
				}
			}
		}

		// The flags argument is used only by the superclass.
		return super.getSymmetricWrappingAlg(oid, params, key, ukm, flags);
	}

	@Override
	public MessageVerifierAlg getVerifierAlg(String digestOid, byte[] digestParams, String signingOid, byte[] signingParams, Certificate signatureKey)
	{
		try
		{
			// For the generic RSA OID, the digest OID picks a JCA "<hash>withRSA" name. For any
			// other digest, for example SHA-3, getDigestAlg is asked instead, and null is returned
			// if it knows no such hash.
			if (signingOid.equals("1.2.840.113549.1.1.1"))			// PKCS#1/RSA
			{
				String jcaName = "";
				MessageDigestAlg digestAlg = null;
			
				if (digestOid.equals("1.3.14.3.2.26")) jcaName = "SHA1";
				if (digestOid.equals("2.16.840.1.101.3.4.2.4")) jcaName = "SHA224";
				if (digestOid.equals("2.16.840.1.101.3.4.2.1")) jcaName = "SHA256";
				if (digestOid.equals("2.16.840.1.101.3.4.2.2")) jcaName = "SHA384";
				if (digestOid.equals("2.16.840.1.101.3.4.2.3")) jcaName = "SHA512";
				if (digestOid.equals("1.2.840.113549.2.5")) jcaName = "MD5";

				if (jcaName.length() > 0)
					return new MessageVerifierRsa15(signingOid, signingParams, signatureKey, jcaName + "withRSA");

				digestAlg = getDigestAlg(digestOid, null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierRsa15sha3(signingOid, signingParams, signatureKey, digestAlg);
			}

			if (signingOid.equals("1.2.840.113549.1.1.5") ||		// PKCS#1/SHA1andRSA v1.5
				signingOid.equals("1.3.14.3.2.29"))  				// SHA1andRSA v1.5
				return new MessageVerifierRsa15(signingOid, signingParams, signatureKey, "SHA1withRSA");
			if (signingOid.equals("1.2.840.113549.1.1.10"))					
				return new MessageVerifierRsaPss(signingOid, signingParams, signatureKey, this);
			if (signingOid.equals("1.2.840.113549.1.1.11"))
				return new MessageVerifierRsa15(signingOid, signingParams, signatureKey, "SHA256withRSA");
			if (signingOid.equals("1.2.840.113549.1.1.12"))
				return new MessageVerifierRsa15(signingOid, signingParams, signatureKey, "SHA384withRSA");
			if (signingOid.equals("1.2.840.113549.1.1.13"))
				return new MessageVerifierRsa15(signingOid, signingParams, signatureKey, "SHA512withRSA");
			if (signingOid.equals("1.2.840.113549.1.1.14"))
				return new MessageVerifierRsa15(signingOid, signingParams, signatureKey, "SHA224withRSA");

			if (signingOid.equals("1.2.840.113549.1.1.4") ||	// PKCS#1/MD5andRSA
				signingOid.equals("1.3.14.3.2.3"))  			// MD5andRSA
				return new MessageVerifierRsa15(signingOid, signingParams, signatureKey, "MD5withRSA");	
			
			// The generic ECDSA OIDs take their hash from digestOid and digestParams. The specific
			// ecdsa-with-* OIDs below ignore digestOid and fix the hash themselves.
			if (signingOid.equals("1.2.840.10045.2.1") ||
				signingOid.equals("1.2.840.10045.4.3"))
			{
				MessageDigestAlg digestAlg = getDigestAlg(digestOid, digestParams, signatureKey);
				return digestAlg == null ? null : new MessageVerifierEcdsa(signingOid, signingParams, signatureKey, digestAlg);
			}

			if (signingOid.equals("1.2.840.10045.4.1"))		// ecdsa-with-SHA1
			{
				MessageDigestAlg digestAlg = getDigestAlg("1.3.14.3.2.26", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierEcdsa(signingOid, signingParams, signatureKey, digestAlg);
			}
			if (signingOid.equals("1.2.840.10045.4.3.1"))		// ecdsa-with-SHA224
			{
				MessageDigestAlg digestAlg = getDigestAlg("2.16.840.1.101.3.4.2.4", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierEcdsa(signingOid, signingParams, signatureKey, digestAlg);
			}
			if (signingOid.equals("1.2.840.10045.4.3.2"))		// ecdsa-with-SHA256
			{
				MessageDigestAlg digestAlg = getDigestAlg("2.16.840.1.101.3.4.2.1", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierEcdsa(signingOid, signingParams, signatureKey, digestAlg);
			}
			if (signingOid.equals("1.2.840.10045.4.3.3"))		// ecdsa-with-SHA384
			{
				MessageDigestAlg digestAlg = getDigestAlg("2.16.840.1.101.3.4.2.2", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierEcdsa(signingOid, signingParams, signatureKey, digestAlg);
			}
			if (signingOid.equals("1.2.840.10045.4.3.4"))		// ecdsa-with-SHA512
			{
				MessageDigestAlg digestAlg = getDigestAlg("2.16.840.1.101.3.4.2.3", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierEcdsa(signingOid, signingParams, signatureKey, digestAlg);
			}

			if (signingOid.equals("2.16.840.1.101.3.4.3.9"))		// ecdsa-with-SHA3-224
			{
				MessageDigestAlg digestAlg = getDigestAlg("2.16.840.1.101.3.4.2.7", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierEcdsa(signingOid, signingParams, signatureKey, digestAlg);
			}
			if (signingOid.equals("2.16.840.1.101.3.4.3.10"))		// ecdsa-with-SHA3-256
			{
				MessageDigestAlg digestAlg = getDigestAlg("2.16.840.1.101.3.4.2.8", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierEcdsa(signingOid, signingParams, signatureKey, digestAlg);
			}
			if (signingOid.equals("2.16.840.1.101.3.4.3.11"))		// ecdsa-with-SHA3-384
			{
				MessageDigestAlg digestAlg = getDigestAlg("2.16.840.1.101.3.4.2.9", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierEcdsa(signingOid, signingParams, signatureKey, digestAlg);
			}
			if (signingOid.equals("2.16.840.1.101.3.4.3.12"))		// ecdsa-with-SHA3-512
			{
				MessageDigestAlg digestAlg = getDigestAlg("2.16.840.1.101.3.4.2.10", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierEcdsa(signingOid, signingParams, signatureKey, digestAlg);
			}

			if (signingOid.equals("2.16.840.1.101.3.4.3.13"))		// rsa-with-SHA3-224
			{
				MessageDigestAlg digestAlg = getDigestAlg("2.16.840.1.101.3.4.2.7", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierRsa15sha3(signingOid, signingParams, signatureKey, digestAlg);
			}
			if (signingOid.equals("2.16.840.1.101.3.4.3.14"))		// rsa-with-SHA3-256
			{
				MessageDigestAlg digestAlg = getDigestAlg("2.16.840.1.101.3.4.2.8", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierRsa15sha3(signingOid, signingParams, signatureKey, digestAlg);
			}
			if (signingOid.equals("2.16.840.1.101.3.4.3.15"))		// rsa-with-SHA3-384
			{
				MessageDigestAlg digestAlg = getDigestAlg("2.16.840.1.101.3.4.2.9", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierRsa15sha3(signingOid, signingParams, signatureKey, digestAlg);
			}
			if (signingOid.equals("2.16.840.1.101.3.4.3.16"))		// rsa-with-SHA3-512
			{
				MessageDigestAlg digestAlg = getDigestAlg("2.16.840.1.101.3.4.2.10", null, signatureKey);
				return digestAlg == null ? null : new MessageVerifierRsa15sha3(signingOid, signingParams, signatureKey, digestAlg);
			}
		}
		catch (NoSuchAlgorithmException exc)
		{
			// A missing provider algorithm for any OID recognized in this method gives null
			// without consulting the superclass.
			return null;
		}
	
		return super.getVerifierAlg(digestOid, digestParams, signingOid, signingParams, signatureKey);
	}

	@Override
	public KeyWrapAlg getWrapAlg(int schema, Certificate cert, String contentEncOid)
	{
		// The certificate must not be null, because its public-key algorithm OID is read before
		// any check.
		String pkAlg = cert.getPublicKeyAlgOid();
		
		try
		{
			// Any exception while building the RSA wrapper gives null.
			if (pkAlg.equals("1.2.840.113549.1.1.1"))
				return new KeyWrapRsa15(schema, cert, this);
		}
		catch(Exception ex)
		{
			return null;
		}
			
		if (pkAlg.equals("1.2.840.10045.2.1"))
		{
			byte[] aes256Wrap = {48, 11, // SEQUENCE
			 6, 9, 96, (byte) 134, 72, 1, 101, 3, 4, 1, 45};
			 
			// EC keys always use the wrapping OID "1.3.132.1.11.1", which getSymmetricWrappingAlg
			// pairs with SHA-256, together with the fixed encoded parameters above.
			return new KeyWrapEcdh(schema, "1.3.132.1.11.1", aes256Wrap, cert, this);
		}

		return super.getWrapAlg(schema, cert, contentEncOid);
	}
}
