/*
 * Opens a key store from raw bytes or from a file name by trying each supported format in turn and
 * returning the first one that loads. A name starting with '?' is read as a query string.
 * KS=PKCS11 opens a token using the libs value, KS=FILE takes the path from name, and any other KS
 * value is rejected. A file must exist and be within the size limit. PKCS#12, ZS2, DAT and JKS are
 * then tried in that order. Each store must also answer getSlotInfo(0), and any exception moves on
 * to the next format.
 */
package ua.minevan.DsLib.KeyStores;

import java.io.File;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsInvalidParamException;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;

public class KeyStoreFactory {
	CryptoAlgorithmFactory algs;

	public KeyStoreFactory(CryptoAlgorithmFactory algs) {
		this.algs = algs;
	}

	/**
	 * Finds param, ignoring ASCII case, in a query of &-separated pairs whose first character is
	 * skipped. It returns the text after "param=" up to the next & or the end, or "" when the
	 * param is absent. For example, in "?KS=FILE&name=a.dat" the key "KS" matches at index 1,
	 * while "name" is skipped over to after the '&' and matches at index 9, giving "a.dat".
	 */
	private String extractParam(String query, String param) {
		int start = 0, end;
		int plen = query.length(), slen = param.length();
		for(int x = 1; x < plen; x++) {
			if (x + slen < plen && query.charAt(x + slen) == '=') {
				char stat = 0;
				for(int y = 0; y < slen; y++)
					stat |= ((query.charAt(x + y) | 0x20) ^ (param.charAt(y) | 0x20));
				if (stat != 0) {
					x += slen;
				} else {
					start = x + slen + 1;
					break;
				}
			}
			while (x < plen && query.charAt(x) != '&')
				x++;
		}
		// A match always sets start to at least slen + 2, so zero can only mean the parameter was
		// not found.
		if (start == 0)
			return "";
		for(end = start; end < query.length() && query.charAt(end) != '&'; )
			end++;
		return query.substring(start, end);
	}

	public KeyStore openKeyData(byte[] fileBody) throws KeyStoreNotFoundException {
		try {
			return new KeyStorePKCS12(fileBody, algs);
		} catch(DsDataCorruptedException ex) {
			;
		}
		try {
			return new KeyStoreZS2(fileBody, algs);
		} catch(DsDataCorruptedException ex) {
			;
		}
		// Before the DAT attempt, a body longer than 64 bytes whose first DER element is shorter
		// than the buffer is split. A 1000-byte body with a 900-byte element gives a 900-byte main
		// body and a 100-byte second body.
		byte[] xtra = null;
		try {
			if (fileBody.length > 64 && Ddec.DerGetTotalSize(fileBody) < fileBody.length) {
				int realSize = Ddec.DerGetTotalSize(fileBody);
				xtra = new byte[fileBody.length - realSize];
				System.arraycopy(fileBody, realSize, xtra, 0, fileBody.length - realSize);
				fileBody = ArrayUtil.resizeOf(fileBody, realSize);
			}
			return new KeyStoreDAT(fileBody, xtra, algs);
		} catch(DsDataCorruptedException ex) {
			;
		}
		throw new KeyStoreNotFoundException("unrecognized", new DsDataCorruptedException());
	}

	public KeyStore openKeyFile(String filename) throws KeyStoreNotFoundException {
		if (filename == null || filename.isEmpty())
			throw new KeyStoreNotFoundException();
		// The KS value is compared case-sensitively, although parameter names are matched ignoring
		// case.
		if (filename.charAt(0) == '?') {
			String ktype = extractParam(filename, "KS");
			if (ktype.equals("PKCS11")) {
				String libs = extractParam(filename, "libs");
				try {
					return new KeyStorePKCS11(libs, algs);
				} catch(KeyStoreNotFoundException ex2) {
					throw ex2;
				} catch(KeyStoreException ex2) {
					throw new KeyStoreNotFoundException("", ex2);
				}
			} else if (ktype.equals("FILE")) {
				filename = extractParam(filename, "name");
			} else
				throw new KeyStoreNotFoundException(ktype, new DsInvalidParamException());
		}
		File f = new File(filename);
		if (!f.exists())
			throw new KeyStoreNotFoundException();
		// Files over 5,120,000 bytes are refused before any parser reads them.
		if (f.length() > 5000 * 1024)
			throw new KeyStoreNotFoundException("oversize", new DsDataCorruptedException());
		try {
			KeyStore kstore = new KeyStorePKCS12(filename, algs);
			kstore.getSlotInfo(0);
			return kstore;
		} catch(Exception ex) {
			;
		}
		try {
			KeyStore kstore = new KeyStoreZS2(filename, algs);
			kstore.getSlotInfo(0);
			return kstore;
		} catch(Exception ex) {
			;
		}
		try {
			KeyStore kstore = new KeyStoreDAT(filename, algs);
			kstore.getSlotInfo(0);
			return kstore;
		} catch(Exception ex) {
			;
		}
		try {
			KeyStore kstore = new KeyStoreJKS(filename, algs);
			kstore.getSlotInfo(0);
			return kstore;
		} catch(Exception ex3) {
			;
		}
		throw new KeyStoreNotFoundException("unrecognized", new DsDataCorruptedException());
	}
}
