/*
 * Fills in the DSTU 4145 side of PrivateKey: which digest a signature is made over, the signature
 * identifier that goes with it, DER key parameters for a standard curve of a given degree, and how
 * the raw signature is packed for certificates and requests. setDigestAlg is the only method here
 * that changes digestOid and digestWithSignOid, and it always changes them as a pair. The starting
 * values are the same pair that setDigestAlg picks for GOST 34.311.
 */
package ua.minevan.DsLib.PrivateKeys;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidParamException;
import ua.minevan.DsLib.Utils.DerEncoder;

public class PrivateKeyDstuAbstract extends PrivateKey {
	// Degrees of the polynomial-basis standard curves, in the order of their OIDs'
	// last arc (as Ecc4145 numbers them).
	private static final int[] namedDgPb = { 163, 167, 173, 179, 191, 233, 257, 307, 367, 431 };

	protected String digestOid = "1.2.804.2.1.1.1.1.2.1";
	protected String digestWithSignOid = "1.2.804.2.1.1.1.1.3.1.1";
	/**
	 * When set, signatureGet wraps the signature in an OCTET STRING.
	 */
	protected boolean internationalMode = false;

	@Override
	public String getDigestOid() {
		return digestOid;
	}

	@Override
	public String getSignatureOid() {
		return digestWithSignOid;
	}

	/**
	 * The signature identifier and the hash-with-sign identifier are one field here, so both
	 * getters follow setDigestAlg together.
	 */
	@Override
	public String getHashWithSignOid() {
		return digestWithSignOid;
	}

	/**
	 * Key parameters naming the standard polynomial-basis curve of this degree (0 = 257), with the
	 * default DKE.
	 */
	protected byte[] getParamsByKeylen(int keylen) throws DsException {
		if (keylen == 0)
			keylen = 257;
		// The index of the matching degree becomes the last arc of the curve OID, so 431 at index
		// 9 gives ...1.2.9. A degree not in the table, such as 256, falls through to
		// DsInvalidParamException.
		for (int i = 0; i < namedDgPb.length; i++) {
			if (namedDgPb[i] == keylen) {
				DerEncoder e = new DerEncoder();
				e.SeqBegin();
				e.addOid("1.2.804.2.1.1.1.1.3.1.1.2." + i);
				e.SeqEnd();
				return e.getEncoded();
			}
		}
		throw new DsInvalidParamException();
	}

	@Override
	public void setDigestAlg(String digAlg, byte[] digParams) throws DsException {
		String sig;
		// GOST 34.311, then DSTU 7564 with 256, 384 and 512 bits.
		if (digAlg.equals("1.2.804.2.1.1.1.1.2.1")) {
			sig = "1.2.804.2.1.1.1.1.3.1.1";
		} else if (digAlg.equals("1.2.804.2.1.1.1.1.2.2.1")) {
			sig = "1.2.804.2.1.1.1.1.3.6.1.1";
		} else if (digAlg.equals("1.2.804.2.1.1.1.1.2.2.2")) {
			sig = "1.2.804.2.1.1.1.1.3.6.2.1";
		} else if (digAlg.equals("1.2.804.2.1.1.1.1.2.2.3")) {
			sig = "1.2.804.2.1.1.1.1.3.6.3.1";
		} else {
			// This is thrown before either field is assigned, so an unknown digest leaves the
			// previous pair in force.
			throw new DsAlgorithmException();
		}
		digestOid = digAlg;
		digestWithSignOid = sig;
	}

	/**
	 * Certificates and requests carry a DSTU 4145 signature as an OCTET STRING.
	 */
	@Override
	public byte[] signatureGetAsRequest() throws DsException {
		byte[] signature = signatureGet();
		// In internationalMode the value from signatureGet is passed on untouched; otherwise it is
		// wrapped here in a single OCTET STRING.
		if (internationalMode)
			return signature;
		DerEncoder e = new DerEncoder();
		e.addOctets(signature);
		return e.getEncoded();
	}
}
