/*
 * Keeps the ECDSA digest OID together with its matching hash-with-signature OID, starting from the
 * SHA-256 pair, and builds DER curve parameters for a key length. setDigestAlg accepts a fixed
 * list of digest OIDs and updates both fields together, and getSignatureOid and getHashWithSignOid
 * both return the paired OID.
 */
package ua.minevan.DsLib.PrivateKeys;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidParamException;

public class PrivateKeyEcdsaAbstract extends PrivateKey {
	protected String digestOid = "2.16.840.1.101.3.4.2.1", digestWithSignOid = "1.2.840.10045.4.3.2";
	
	@Override
	public String getDigestOid() {
		return digestOid;
	}

	@Override
	public String getHashWithSignOid() {
		return digestWithSignOid;
	}

	@Override
	public byte[] getHashWithSignParams() {
		return null;
	}

	/**
	 * Zero means 256. 192 and 256 share one template whose last byte is set to 1 for 192; 224, 384
	 * and 521 share another whose last byte grows by keylen/256, that is by 0, 1 and 2; 512 has
	 * its own; any other length throws.
	 */
	protected byte[] getParamsByKeylen(int keylen) throws DsException {
		if (keylen == 0)
			keylen = 256;
		byte[] v;
		boolean addlen = false;
		switch (keylen) {
			case 192:
			case 256:
				v = new byte[] { 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07 };
				if (keylen == 192)
					v[9] = 1;
				break;
			case 224:
			case 384:
			case 521:
				v = new byte[] { 0x06, 0x05, 0x2B, (byte) 0x81, 0x04, 0x00, 0x21 };
				addlen = true;
				break;
			case 512:
				v = new byte[] { 0x06, 0x09, 0x2B, 0x24, 0x03, 0x03, 0x02, 0x08, 0x01, 0x01, 0x0D };
				break;
			default:
				throw new DsInvalidParamException();
		}
		if (addlen)
			v[v.length - 1] += (keylen / 256);
		return v;
	}

	@Override
	public String getSignatureOid() {
		return digestWithSignOid;
	}

	@Override
	public byte[] getSignatureParams() {
		return null;
	}

	@Override
	public void setDigestAlg(String digAlg, byte[] digParams)
			throws DsException {
		String sig;
		if(digAlg.equals("1.3.14.3.2.26")) {
			sig = "1.2.840.10045.4.1";
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.1")) {
			sig = "1.2.840.10045.4.3.2";
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.2")) {
			sig = "1.2.840.10045.4.3.3";
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.3")) {
			sig = "1.2.840.10045.4.3.4";
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.4")) {
			sig = "1.2.840.10045.4.3.1";
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.7")) {
			sig = "2.16.840.1.101.3.4.3.9";
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.8")) {
			sig = "2.16.840.1.101.3.4.3.10";
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.9")) {
			sig = "2.16.840.1.101.3.4.3.11";
		} else if(digAlg.equals("2.16.840.1.101.3.4.2.10")) {
			sig = "2.16.840.1.101.3.4.3.12";
		} else {
			throw new DsAlgorithmException();
		}
		// Both fields change only after a match, so an unknown OID leaves the pair as it was.
		digestOid = digAlg;
		digestWithSignOid = sig;
	}
}
