/*
 * Supplies the RSA side of PrivateKey: it keeps the digest chosen for signing and the matching
 * digest-with-RSA identifier, and reports a fixed RSA key identifier with DER NULL parameters.
 * setDigestAlg maps each of ten accepted digest OIDs to exactly one signature OID. The starting
 * pair is the first of those mappings.
 */
package ua.minevan.DsLib.PrivateKeys;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsException;

public class PrivateKeyRsaAbstract extends PrivateKey {
	/**
	 * These two bytes are a DER NULL (tag 05, length 0), the parameters value that the getters
	 * below report.
	 */
	private static final byte[] NULL_PARAMS = { 0x05, 0x00 };

	String digestOid = "1.3.14.3.2.26", digestWithSignOid = "1.2.840.113549.1.1.5";
	byte[] digestWithSignParams = NULL_PARAMS;

	@Override
	public String getDigestOid() {
		return digestOid;
	}

	@Override
	public String getSignatureOid() {
		// This is always the same OID, whichever digest is set; only getHashWithSignOid follows
		// setDigestAlg.
		return "1.2.840.113549.1.1.1";
	}

	@Override
	public byte[] getSignatureParams() {
		// It returns a copy, so a caller that edits the result cannot change NULL_PARAMS.
		return NULL_PARAMS.clone();
	}

	@Override
	public String getHashWithSignOid() {
		return digestWithSignOid;
	}

	@Override
	public byte[] getHashWithSignParams() {
		return digestWithSignParams;
	}

	@Override
	public void setDigestAlg(String digAlg, byte[] digParams) throws DsException {
		String sig;
		// The digest and signature OIDs are updated together. An unknown digest leaves both
		// unchanged.
		if (digAlg.equals("1.3.14.3.2.26")) {
			sig = "1.2.840.113549.1.1.5";
		} else if (digAlg.equals("2.16.840.1.101.3.4.2.1")) {
			sig = "1.2.840.113549.1.1.11";
		} else if (digAlg.equals("2.16.840.1.101.3.4.2.2")) {
			sig = "1.2.840.113549.1.1.12";
		} else if (digAlg.equals("2.16.840.1.101.3.4.2.3")) {
			sig = "1.2.840.113549.1.1.13";
		} else if (digAlg.equals("2.16.840.1.101.3.4.2.4")) {
			sig = "1.2.840.113549.1.1.14";
		} else if (digAlg.equals("1.2.840.113549.2.5")) {
			sig = "1.2.840.113549.1.1.4";
		} else if (digAlg.equals("2.16.840.1.101.3.4.2.7")) {
			sig = "2.16.840.1.101.3.4.3.13";
		} else if (digAlg.equals("2.16.840.1.101.3.4.2.8")) {
			sig = "2.16.840.1.101.3.4.3.14";
		} else if (digAlg.equals("2.16.840.1.101.3.4.2.9")) {
			sig = "2.16.840.1.101.3.4.3.15";
		} else if (digAlg.equals("2.16.840.1.101.3.4.2.10")) {
			sig = "2.16.840.1.101.3.4.3.16";
		} else {
			throw new DsAlgorithmException();
		}
		digestOid = digAlg;
		digestWithSignOid = sig;
	}
}
