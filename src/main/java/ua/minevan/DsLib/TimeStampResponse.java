/*
 * Parses a DER time-stamp response, or a bare CMS block, keeping the status, status text, failure
 * bits, the whole CMS and the inner TSTInfo content. Element paths passed to Ddec walk the
 * structure. Later methods check the token against a known digest, against a request, or against a
 * document hashed through compareWithDocBegin, then Update, then Final. Getters read further
 * TSTInfo fields on demand.
 */
package ua.minevan.DsLib;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class TimeStampResponse {
	
	int status;
	int failureInfo;
	byte[] pTstInfo;
	MessageDigestAlg digestAlg;
	String statusString;
	byte cms[];
	
	public TimeStampResponse(byte[] block) throws DsDataCorruptedException {
		byte[] rsp = null;
		int rspIsBareCms = 0;
		
		status = 0;
		failureInfo = 0;
		pTstInfo = null;
		digestAlg = null;
		
		if (block.length <= 2) throw new DsDataCorruptedException();
		// The declared total size must equal the array length exactly, so trailing bytes or
		// truncation are rejected.
		if (Ddec.DerGetTotalSize(block) != block.length) throw new DsDataCorruptedException();
		
		// If no status integer can be read, the whole block is taken as a bare CMS and the status
		// part is skipped.
		try {
			status = Ddec.DerGetElementInt(block, "SSI");
		} catch (DdecException e) {
			try {
				rsp = Ddec.DerGetElementBuf(block, "s");
				rspIsBareCms = 1;
			} catch (DdecException e1) {
				throw new DsDataCorruptedException();
			}
		}
		
		// A do/while(false) block lets the bare-CMS case break out past the status parsing.
		do {
			if (rspIsBareCms != 0) break;
			
			try {
				statusString = Ddec.DerGetElementStr(block, "SSiSC");
			} catch (DdecException e1) {
				statusString = null;
			}
			
			try {
				Two<Pointer, Integer> p = Ddec.DerGetElementPtr(block, "SSiosG");
				int shift = 0;
				// failure info bytes are stored bit-reversed, least significant byte first
				for(int i = p.second; i > 0; i--) {
					failureInfo = failureInfo | ((bitReverse((byte)p.first.Get()) & 0xFF) << shift);
					p.first.Next();
					shift = (byte)(shift + 8);
				}
			} catch (DdecException e1) {				
			}
			
			try {
				rsp = Ddec.DerGetElementBuf(block, "Sss");
			} catch (DdecException e1) {
				// With no token, the constructor returns with pTstInfo null, so the compare
				// methods return false and the guarded getters throw.
				return;
			}
		} while(false);
		
		cms = rsp;
		try {
			// The content type must be the TSTInfo content OID; any other value counts as
			// corrupted.
			if (Ddec.DerGetElementOid(rsp, "SdE0SiuSD").equals("1.2.840.113549.1.9.16.1.4")) {
				rsp = Ddec.DerGetElementBuf(rsp, "SdE0SiuSdE0Q");
				pTstInfo = rsp;
                
                // The extracted TSTInfo must also be exactly sized.
                if (pTstInfo.length != Ddec.DerGetTotalSize(pTstInfo)) {
                    throw new DsDataCorruptedException();
                }
				
			} else {
				throw new DsDataCorruptedException();
            }
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}		
	}
	
	/**
	 * Swaps adjacent bits, then bit pairs, then nibbles; e.g. 0x01 becomes 0x80. The result can be
	 * negative, so callers mask with 0xFF.
	 */
	static int bitReverse(byte x) {
		x = (byte)((((x >> 1) & 0x55) | ((x & 0x55) << 1)) & 0xFF);
		x = (byte)((((x >> 2) & 0x33) | ((x & 0x33) << 2)) & 0xFF);
		x = (byte)((((x >> 4) & 0x0F) | ((x & 0x0F) << 4)) & 0xFF);
		return x;
	}
		
	public boolean compareWithDigest(String algOid, byte[] digest) {
		if (pTstInfo == null) return false;
		
		// A null or empty OID skips the algorithm check and compares only the digest bytes.
		if (algOid != null && !algOid.equals("")) {
			try {
				if (!algOid.equals(Ddec.DerGetElementOid(pTstInfo, "SidSSD"))) return false;
			} catch (DdecException e) {
				return false;
			}
		}
		
		try {
			Two<Pointer, Integer> p = Ddec.DerGetElementPtr(pTstInfo, "SidSsQ");
			if (digest.length != p.second) return false;
			if (!p.first.CompareTo(digest)) return false;
		} catch (DdecException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Must run before Update and Final; a null or empty OID takes the digest algorithm named in
	 * the token itself.
	 */
	public void compareWithDocBegin(String algOid, CryptoAlgorithmFactory factory)
			throws DsDataCorruptedException, DsAlgorithmException {
			
		if (algOid == null || algOid.equals("")) {
			try {
				algOid= Ddec.DerGetElementOid(pTstInfo, "SidSSD");
			} catch (DdecException e) {
				throw new DsDataCorruptedException();
			}
		}
		
		digestAlg = factory.getDigestAlg(algOid, null, null);
		if (digestAlg == null) throw new DsAlgorithmException();
	}
	
	public boolean compareWithDocFinal() throws DsInvalidOperationException {
		if (digestAlg == null) throw new DsInvalidOperationException();
		
		// Passes null so the algorithm is not checked again against the token.
		return compareWithDigest(null, digestAlg.getDigest());
	}
	
	public void compareWithDocUpdate(byte[] data) throws DsInvalidOperationException {
		if (digestAlg == null) throw new DsInvalidOperationException();
		
		digestAlg.update(data);
	}
	
	/**
	 * Compares the algorithm element and then the digest bytes, length first. An optional request
	 * element is then checked: absent from the request gives true, and present in the request but
	 * absent from the response gives false.
	 */
	public boolean compareWithRequest(byte[] req) {
		if (pTstInfo == null) return false;
		
		Two<Pointer, Integer> pReq, pRsp;
		
		do {
			try {
				pReq = Ddec.DerGetElementPtr(req, "SiSSD");
				pRsp = Ddec.DerGetElementPtr(pTstInfo, "SidSSD");
			} catch (DdecException e) {
				return false;
			}

			if (!pReq.second.equals(pRsp.second)) return false;
			if (!pReq.first.CompareTo(pRsp.first.Copy(pReq.second))) return false;
		} while(false);
		
		do {
			try {
				pReq = Ddec.DerGetElementPtr(req, "SiSsQ");
				pRsp = Ddec.DerGetElementPtr(pTstInfo, "SidSsQ");
			} catch (DdecException e) {
				return false;
			}

			if (!pReq.second.equals(pRsp.second)) return false;
			if (!pReq.first.CompareTo(pRsp.first.Copy(pReq.second))) return false;
		} while (false);		

		try {
			pReq = Ddec.DerGetElementPtr(req, "SisodI");
		} catch (DdecException e1) {
			return true;
		}
		
		try {
			pRsp = Ddec.DerGetElementPtr(pTstInfo, "SidsitosobI");
		} catch (DdecException e) {
			return false;
		}
		
		if (!pReq.second.equals(pRsp.second)) return false;
		if (!pReq.first.CompareTo(pRsp.first.Copy(pReq.second))) return false;
		
		return true;
		
	}
	
	public byte[] getCms()throws DsInvalidOperationException {
		// The CMS is returned only once a TSTInfo was parsed.
		if (pTstInfo == null) throw new DsInvalidOperationException();
		
		return cms;
	}
	
	public int getFailureInfo() {
		return failureInfo;
	}
	
	public long getGenerationTime() throws DsDataCorruptedException {

		try {
			return Ddec.DerGetElementTime(pTstInfo, "SidsiT");
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}
	}
	
	public String getPolicy() throws DsInvalidOperationException, DsDataCorruptedException {
		if (pTstInfo == null) throw new DsInvalidOperationException();
		
		try {
			return Ddec.DerGetElementOid(pTstInfo, "SiD");
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}
	}
	
	public byte[] getSerial() throws DsInvalidOperationException, DsDataCorruptedException {
		if (pTstInfo == null) throw new DsInvalidOperationException();
		
		try {
			return Ddec.DerGetElementBuf(pTstInfo, "SidsI");
		} catch (DdecException e) {
			throw new DsDataCorruptedException();
		}
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getStatusString() {
		return statusString;
	}

}
