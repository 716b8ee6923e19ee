/*
 * Builds cryptographic primitive objects (digests, HMACs, MACs, ciphers, password-based schemes,
 * PRNGs, signers, verifiers and key-wrap schemes) from algorithm OID strings, returning null when
 * an OID or its derived sizes are not recognised. Selection is by exact OID match, or for the
 * block-cipher families by reading digit characters at fixed offsets in the OID tail. Composite
 * methods call back into this factory: HMAC, password-based, wrapping and verifier methods obtain
 * their digest through getDigestAlg, and several constructors receive the factory itself. Every
 * random value comes from one static PRNG that is created lazily and guarded by rngLock.
 */
package ua.minevan.DsLib.Algorithms;

import java.util.Arrays;
import java.util.Random;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.PrivateKeys.PrivateKeyDstuPkcs8;
import ua.minevan.DsLib.Utils.Ddec;

/**
 * Implementation of CryptoAlgorithmFactory for the GOST and DSTU
 * cryptographic algorithms. Class utilizes internally only PrngX917-Dstu7624
 * for RNG.
 */
public class CryptolibAlgFactory extends CryptoAlgorithmFactory {
	/**
	 * Fills data from the shared PRNG, creating it on first use; the lock makes creation and
	 * drawing atomic, so concurrent callers never build two generators or interleave a draw.
	 */
	@Override
	public void generateRandom(byte[] data) {
		synchronized (rngLock) {
			if (rng == null)
				rng = new PrngX917with7624(128, 256, 1);
			rng.nextBytes(data);
			return;
		}
	}

	/**
	 * Static, so one generator is shared by every factory instance; it is null until the first
	 * call to generateRandom or getRandomNumberAlg.
	 */
	private static PrngX917with7624 rng;
	private static final Object rngLock = new Object();

	@Override
	public MessageDigestAlg getDigestAlg(String digestOid, byte[] sBox,
			Certificate cert) {
		// For the GOST 34.311 digest, the S-box supplied by the caller is the default. If the
		// certificate's key algorithm is one of the two listed OIDs and has parameters, the S-box
		// found in those parameters replaces it. Any exception while reading the certificate
		// leaves the caller's S-box in place.
		if (digestOid.equals("1.2.804.2.1.1.1.1.2.1")) {
			if (cert != null) {
				try {
					String signatureOid = cert.getPublicKeyAlgOid();
					if (signatureOid.equals("1.2.804.2.1.1.1.1.3.1.1")
							|| signatureOid
									.equals("1.2.804.2.1.1.1.1.3.1.1.1.1")) {
						byte[] paramsBuf = cert.getPublicKeyAlgParams();
						if (paramsBuf != null)
							sBox = Ddec.DerGetElementBuf(paramsBuf, "Sxq");
					}
				} catch (Exception e) {
					// thats ok
				}
			}
			return new MessageDigestGost34311(sBox);
		}
		if (digestOid.equals("1.2.804.2.1.1.1.1.2.2.1"))
			return new MessageDigestDstu7564(256);
		if (digestOid.equals("1.2.804.2.1.1.1.1.2.2.2"))
			return new MessageDigestDstu7564(384);
		if (digestOid.equals("1.2.804.2.1.1.1.1.2.2.3"))
			return new MessageDigestDstu7564(512);
		return null;
	}

	/**
	 * For the GOST 28147 OIDs, the mode passed to the cipher is the single digit at index 22, the
	 * last character. For example, "...1.1.1.3" gives mode 3.
	 */
	@Override
	public ContentEncryptionAlg getEncryptionAlg(String encryptionOid,
			byte[] encryptionParams, byte[] key) {
		char c;
		boolean wasGenerated = false;
		if (encryptionOid.equals("1.2.804.2.1.1.1.1.1.1.3")
				|| encryptionOid.equals("1.2.804.2.1.1.1.1.1.1.2")
				|| encryptionOid.equals("1.2.804.2.1.1.1.1.1.1.1")) {
			// A fresh IV is made when the caller passes the GENERATE marker, or passes neither key
			// nor parameters. It is 8 random bytes placed after a fixed 4-byte header, giving 12
			// bytes.
			if ((key == null && encryptionParams == null)
					|| encryptionParams == CryptoAlgorithmFactory.GENERATE) {
				byte[] ivData = new byte[8];
				generateRandom(ivData);
				encryptionParams = new byte[12];
				System.arraycopy(ivData, 0, encryptionParams, 4, 8);
				encryptionParams[0] = (byte) 0x30;
				encryptionParams[1] = (byte) 0x0A;
				encryptionParams[2] = (byte) 0x04;
				encryptionParams[3] = (byte) 0x08;
			}
			// A missing key is replaced by 32 random bytes. Only a key generated here is
			// zero-filled once the cipher has been built; a caller's key is left as given.
			if (key == null) {
				key = new byte[32];
				wasGenerated = true;
				generateRandom(key);
			}
			ContentEncryptionAlg alg = new ContentEncryptionGost28147(
					Integer.parseInt(encryptionOid.substring(22, 23)),
					encryptionParams, key);
			if (wasGenerated)
				Arrays.fill(key, (byte) 0);
			return alg;
		}
		// the OID tail has the form "<mode>.<sizes>"
		if (encryptionOid.startsWith("1.2.804.2.1.1.1.1.1.3.")
				&& encryptionOid.substring(22).length() == 3) {
			int dataLength = 0;
			int keyLength = 0;
			// The third tail character selects block and key bits. For tail "2.4", it gives data
			// 128 and key 256. Unknown characters leave both at 0.
			c = encryptionOid.substring(22).charAt(2);
			switch (c) {
			case '1':
				dataLength = keyLength = 128;
				break;
			case '2':
				dataLength = keyLength = 256;
				break;
			case '3':
				dataLength = keyLength = 512;
				break;
			case '4':
				dataLength = 128;
				keyLength = 256;
				break;
			case '5':
				dataLength = 256;
				keyLength = 512;
				break;
			}
			int mode = 0;
			// The first tail character selects the mode. Digit 4 and any other unlisted character
			// leave mode at 0, which makes the method return null further down.
			c = encryptionOid.substring(22).charAt(0);
			switch (c) {
			case '1':
				mode = 1;
				break;
			case '2':
				mode = 2;
				break;
			case '3':
				mode = 3;
				break;
			case '5':
				mode = 5;
				break;
			case '6':
				mode = 6;
				break;
			}
			if ((key == null && encryptionParams == null)
					|| encryptionParams == CryptoAlgorithmFactory.GENERATE) {
				// The IV is one block long. With a 128-bit block, 16 random bytes go into a
				// 20-byte buffer whose second header byte is 18 and fourth is 16.
				byte[] ivData = new byte[dataLength / 8];
				generateRandom(ivData);
				encryptionParams = new byte[ivData.length + 4];
				System.arraycopy(ivData, 0, encryptionParams, 4, ivData.length);
				encryptionParams[0] = 0x30;
				encryptionParams[1] = (byte) (ivData.length + 2);
				encryptionParams[2] = 0x04;
				encryptionParams[3] = (byte) ivData.length;
			}
			if (key == null) {
				key = new byte[keyLength / 8];
				wasGenerated = true;
				generateRandom(key);
			}
			if (mode == 0 || keyLength == 0)
				return null;
			ContentEncryptionAlg alg = new ContentEncryptionDstu7624(
					dataLength, mode, encryptionParams, key, keyLength);
			if (wasGenerated)
				Arrays.fill(key, (byte) 0);
			return alg;
		}
		return null;
	}

	@Override
	public MessageDigestAlg getHmacAlg(String macingOid,
			byte[] macingAlgParameters, byte[] key) {
		// These four MAC OIDs are turned into digest OIDs, so they fall through to the generic
		// HMAC built from getDigestAlg. The parameters are passed as the S-box.
		if (macingOid.equals("1.2.804.2.1.1.1.1.1.2"))
			macingOid = "1.2.804.2.1.1.1.1.2.1";
		if (macingOid.equals("1.2.804.2.1.1.1.1.1.4.1"))
			macingOid = "1.2.804.2.1.1.1.1.2.2.1";
		if (macingOid.equals("1.2.804.2.1.1.1.1.1.4.2"))
			macingOid = "1.2.804.2.1.1.1.1.2.2.2";
		if (macingOid.equals("1.2.804.2.1.1.1.1.1.4.3"))
			macingOid = "1.2.804.2.1.1.1.1.2.2.3";
		// These three OIDs bypass HMAC and use the keyed DSTU 7564 MAC at 256, 384 or 512 bits.
		if (macingOid.equals("1.2.804.2.1.1.1.1.2.2.4"))
			return new MessageMacDstu7564(256, key);
		if (macingOid.equals("1.2.804.2.1.1.1.1.2.2.5"))
			return new MessageMacDstu7564(384, key);
		if (macingOid.equals("1.2.804.2.1.1.1.1.2.2.6"))
			return new MessageMacDstu7564(512, key);
		MessageDigestAlg mda = getDigestAlg(macingOid, macingAlgParameters,
				null);
		if (mda == null)
			return null;
		return new MessageHmacGeneral(mda, key);
	}

	@Override
	public MessageDigestAlg getMacingAlg(String macingAlgOID,
			byte[] macingAlgParams, byte[] key) {
		if (macingAlgOID.equals("1.2.804.2.1.1.1.1.1.1.4"))
			return new MacingGost28147(0, macingAlgParams, key);
		if (macingAlgOID.startsWith("1.2.804.2.1.1.1.1.1.3.4.")) {
			int blockSize = 0;
			int keySize = 0;
			// The size digit is at index 24, directly after the 24-character prefix. For example,
			// "...3.4.4" gives a 128-bit block with a 256-bit key.
			switch (macingAlgOID.charAt(24)) {
			case '1':
				blockSize = keySize = 128;
				break;
			case '2':
				blockSize = keySize = 256;
				break;
			case '3':
				blockSize = keySize = 512;
				break;
			case '4':
				keySize = 256;
				blockSize = 128;
				break;
			case '5':
				keySize = 512;
				blockSize = 256;
				break;
			}
			if (keySize == 0)
				return null;
			return new MacingDstu7624CMAC(blockSize, macingAlgParams, key,
					keySize);
		}
		return null;
	}

	@Override
	public PasswordBasedAlg getPasswordBasedAlg(String password,
			String passwordBasedAlgorithmOid,
			byte[] passwordBasedAlgorithmParameters) {
		// The two PBES2 OIDs go to PasswordBasedPBES2, which parses the parameters itself; a
		// DsException from it becomes null.
		if (passwordBasedAlgorithmOid.equals("1.2.840.113549.1.5.13")
				|| passwordBasedAlgorithmOid.equals("1.2.840.113549.1.5.14")) {
			try {
				return new PasswordBasedPBES2(password,
						passwordBasedAlgorithmOid,
						passwordBasedAlgorithmParameters, this);
			} catch (DsException e) {
				return null;
			}
		}
		// Any other OID is treated as a digest OID for PBES1. Salt and iteration count are read
		// from the encoded parameters, and an OID with no known digest yields null.
		byte[] salt = Ddec.TryGetElementBuf(
				passwordBasedAlgorithmParameters, "SosQ");
		int iterations = Ddec.TryGetElementInt(
				passwordBasedAlgorithmParameters, "SosqI");
		MessageDigestAlg macingAlgorithm = getDigestAlg(
				passwordBasedAlgorithmOid, null, null);
		if (macingAlgorithm == null)
			return null;
		return new PasswordBasedPBES1(password, passwordBasedAlgorithmOid,
				macingAlgorithm, salt, iterations, this);
	}

	@Override
	public PasswordBasedAlg getPasswordBasedAlg(String password,
			String passwordBasedAlgorithmOid, byte[] salt, int iterations,
			String hmacOid, String encryptionOid) {
		// Same routing as the parameter-parsing overload, but salt, iterations, HMAC OID and
		// encryption OID come directly from the caller.
		if (passwordBasedAlgorithmOid.equals("1.2.840.113549.1.5.13")
				|| passwordBasedAlgorithmOid.equals("1.2.840.113549.1.5.14")) {
			return new PasswordBasedPBES2(password, passwordBasedAlgorithmOid,
					salt, iterations, hmacOid, encryptionOid, this);
		}
		MessageDigestAlg macingAlgorithm = getDigestAlg(
				passwordBasedAlgorithmOid, null, null);
		if (macingAlgorithm == null)
			return null;
		return new PasswordBasedPBES1(password, passwordBasedAlgorithmOid,
				macingAlgorithm, salt, iterations, this);
	}

	@Override
	public Random getRandomNumberAlg(boolean gostSpecificGenerate,
			int bytesPerBlock, byte[] random) {
		// Extra seed material is mixed into the shared generator before anything else. So a call
		// with a negative bytesPerBlock still seeds it even though it returns null.
		synchronized (rngLock) {
			if (rng == null)
				rng = new PrngX917with7624(128, 256, 1);
			if (random != null)
				rng.addSeed(random);
		}
		if (bytesPerBlock < 0)
			return null;
		// The GOST-specific generator is a separate PRNG instance whose 32-byte key, 16-byte IV
		// and 16-byte initial value are all drawn from the shared generator. Otherwise the
		// returned Random delegates to this factory.
		if (gostSpecificGenerate) {
			byte[] key = new byte[32];
			byte[] iv = new byte[16];
			byte[] initVal = new byte[16];
			generateRandom(iv);
			generateRandom(initVal);
			generateRandom(key);
			return new PrngX917with7624(128, 256, bytesPerBlock, key, iv,
					initVal);
		}
		return new PrngInterfaceWrapper(this);
	}

	@Override
	public PrivateKey getSignerAlg(byte[] data, String dataOID,
			int keyLen, byte[] params) {
		// When no OID is given, it is read from the key data. Only OIDs with the two DSTU 4145
		// prefixes produce a key, and a DsException while parsing gives null.
		if (dataOID == null)
			dataOID = Ddec.TryGetElementOid(data, "SiSD");
		if (dataOID == null)
			return null;
		if (dataOID.startsWith("1.2.804.2.1.1.1.1.3.1.1")
				|| dataOID.startsWith("1.2.804.2.1.1.1.1.3.6.")) {
			try {
				return new PrivateKeyDstuPkcs8(data, dataOID, keyLen,
						params, this);
			} catch (DsException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public SymmetricWrappingAlg getSymmetricWrappingAlg(String alg,
			byte[] algParams, byte[] key, byte[] ukm, int flags) {
		// Each wrapping OID fixes the digest used for key derivation. The ".0" variants need their
		// own exact-match branch because every comparison is exact.
		String digestOid = null;
		if (alg.equals("1.2.804.2.1.1.1.1.3.4")
				|| alg.equals("1.2.804.2.1.1.1.1.3.5")) {
			digestOid = "1.2.804.2.1.1.1.1.2.1";
		} else if (alg.equals("1.2.804.2.1.1.1.1.3.7")
				|| alg.equals("1.2.804.2.1.1.1.1.3.8")) {
			digestOid = "1.2.804.2.1.1.1.1.2.2.1";
		} else if (alg.equals("1.2.804.2.1.1.1.1.3.7.3")
				|| alg.equals("1.2.804.2.1.1.1.1.3.7.6")) {
			digestOid = "1.2.804.2.1.1.1.1.2.2.3";
		} else if (alg.equals("1.2.804.2.1.1.1.1.3.4.0")
				|| alg.equals("1.2.804.2.1.1.1.1.3.5.0")) {
			digestOid = "1.2.804.2.1.1.1.1.2.1";
		}
		if (digestOid == null || algParams == null)
			return null;
		// The inner encryption OID inside algParams picks the wrapping implementation. The GOST
		// and wrap11 variants take no size, while the five KW OIDs map to the size values passed
		// to SymmetricWrappingDstu7624KW, and any other OID gives null.
		String encOID = Ddec.TryGetElementOid(algParams, "SD");
		if (encOID == null)
			return null;
		if (encOID.equals("1.2.804.2.1.1.1.1.1.1.5")) {
			MessageDigestAlg mda = getDigestAlg(digestOid, null, null);
			return new SymmetricWrappingGost5(alg, algParams, key, ukm,
					mda, this);
		} else if (encOID.equals("1.2.804.2.1.1.1.1.1.3.11")) {
			MessageDigestAlg mda = getDigestAlg(digestOid, null, null);
			return new SymmetricWrappingDstu7624wrap11(alg, algParams, 256,
					key, ukm, mda, this);
		} else {
			int keySize = 0;
			if (encOID.equals("1.2.804.2.1.1.1.1.1.3.10.1"))
				keySize = 129;
			if (encOID.equals("1.2.804.2.1.1.1.1.1.3.10.2"))
				keySize = 258;
			if (encOID.equals("1.2.804.2.1.1.1.1.1.3.10.3"))
				keySize = 516;
			if (encOID.equals("1.2.804.2.1.1.1.1.1.3.10.4"))
				keySize = 257;
			if (encOID.equals("1.2.804.2.1.1.1.1.1.3.10.5"))
				keySize = 514;
			if (keySize == 0)
				return null;
			MessageDigestAlg mda = getDigestAlg(digestOid, null, null);
			return new SymmetricWrappingDstu7624KW(alg, algParams, keySize,
					key, ukm, mda, this);
		}
	}

	@Override
	public MessageVerifierAlg getVerifierAlg(String signatureAlgOID, byte[] r,
			String signatureAlgParametersOID, byte[] signatureParametersBuf,
			Certificate signerCertificate) {
		// Dispatch uses the parameters OID; signatureAlgOID and r are not consulted. The first
		// branch passes the signer certificate, so getDigestAlg may take its S-box from the
		// certificate.
		if (signatureAlgParametersOID.equals("1.2.804.2.1.1.1.1.3.1.1")) {
			MessageDigestAlg digest = getDigestAlg("1.2.804.2.1.1.1.1.2.1",
					null, signerCertificate);
			if (digest == null)
				return null;
			return new MessageVerifierDstu4145(
					signatureAlgParametersOID, signatureParametersBuf,
					signerCertificate, digest);
		}
		if (signatureAlgParametersOID.equals("1.2.804.2.1.1.1.1.3.6.1.1")) {
			MessageDigestAlg digest = getDigestAlg("1.2.804.2.1.1.1.1.2.2.1",
					null, signerCertificate);
			if (digest == null)
				return null;
			return new MessageVerifierDstu4145(
					signatureAlgParametersOID, signatureParametersBuf,
					signerCertificate, digest);
		}
		if (signatureAlgParametersOID.equals("1.2.804.2.1.1.1.1.3.6.2.1")) {
			MessageDigestAlg digest = getDigestAlg("1.2.804.2.1.1.1.1.2.2.2",
					null, signerCertificate);
			if (digest == null)
				return null;
			return new MessageVerifierDstu4145(
					signatureAlgParametersOID, signatureParametersBuf,
					signerCertificate, digest);
		}
		if (signatureAlgParametersOID.equals("1.2.804.2.1.1.1.1.3.6.3.1")) {
			MessageDigestAlg digest = getDigestAlg("1.2.804.2.1.1.1.1.2.2.3",
					null, signerCertificate);
			if (digest == null)
				return null;
			return new MessageVerifierDstu4145(
					signatureAlgParametersOID, signatureParametersBuf,
					signerCertificate, digest);
		}
		return null;
	}

	@Override
	public KeyWrapAlg getWrapAlg(int schema,
			Certificate wrappingCertificate, String WrappedKeysOid) {
		// wrappingCertificate must be non-null. Only the two listed key algorithm OIDs and the
		// ".3.6." family are accepted.
		String algOID = wrappingCertificate.getPublicKeyAlgOid();
		if (!algOID.equals("1.2.804.2.1.1.1.1.3.1.1")
				&& !algOID.equals("1.2.804.2.1.1.1.1.3.1.1.1.1")
				&& !algOID.startsWith("1.2.804.2.1.1.1.1.3.6.")) {
			return null;
		}
		// Bit 0x200 chooses the second OID of each algorithm-name pair. While bit 0x100 is clear,
		// a wrapped-key OID from the DSTU 7624 family switches to the ".3.7"/".3.8" names and to a
		// key-algorithm encoding chosen by that OID's last character.
		boolean keyWrap = ((schema & 0x200) != 0);
		String algName = keyWrap ? "1.2.804.2.1.1.1.1.3.5"
				: "1.2.804.2.1.1.1.1.3.4";
		byte[] pubKeyAlg = new byte[] { 0x30, 0x0F, 0x06, 0x0B, 0x2A, (byte) 0x86,
				0x24, 0x02, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x05, 0x05,
				0x00 };
		if ((schema & 0x100) == 0) {
			if (WrappedKeysOid != null
					&& WrappedKeysOid.startsWith("1.2.804.2.1.1.1.1.1.3.")) {
				algName = keyWrap ? "1.2.804.2.1.1.1.1.3.8"
						: "1.2.804.2.1.1.1.1.3.7";
				switch (WrappedKeysOid.charAt(WrappedKeysOid.length() - 1)) {
				case '1':
					pubKeyAlg = new byte[] { 0x30, 0x0E, 0x06, 0x0C, 0x2A,
							(byte) 0x86, 0x24, 0x02, 0x01, 0x01, 0x01, 0x01,
							0x01, 0x03, 0x0A, 0x01 };
					break;
				case '2':
					pubKeyAlg = new byte[] { 0x30, 0x0F, 0x06, 0x0B, 0x2A,
							(byte) 0x86, 0x24, 0x02, 0x01, 0x01, 0x01, 0x01,
							0x01, 0x03, 0x0B, 0x05, 0x00 };
					// Bit 0x400 only matters for last character '2'. It replaces that case's
					// encoding with the one used for '4'.
					if ((schema & 0x400) != 0) {
						pubKeyAlg = new byte[] { 0x30, 0x0E, 0x06, 0x0C, 0x2A,
								(byte) 0x86, 0x24, 0x02, 0x01, 0x01, 0x01,
								0x01, 0x01, 0x03, 0x0A, 0x04 };
					}
					break;
				case '4':
					pubKeyAlg = new byte[] { 0x30, 0x0E, 0x06, 0x0C, 0x2A,
							(byte) 0x86, 0x24, 0x02, 0x01, 0x01, 0x01, 0x01,
							0x01, 0x03, 0x0A, 0x04 };
					break;
				default:
					pubKeyAlg = new byte[] { 0x30, 0x0E, 0x06, 0x0C, 0x2A,
							(byte) 0x86, 0x24, 0x02, 0x01, 0x01, 0x01, 0x01,
							0x01, 0x03, 0x0A, 0x05 };
					break;
				}
			}
		}
		return new KeyWrapDstu4145(schema, algName, pubKeyAlg,
				wrappingCertificate, this);
	}
}
