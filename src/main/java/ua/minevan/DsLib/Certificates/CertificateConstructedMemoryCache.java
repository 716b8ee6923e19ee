/*
 * Keeps up to maxSlots downloaded CRLs in memory, keyed by the full URI string, in front of the
 * parent's HTTP fetch. getCrl serves a slot while its status and expiry allow it. Otherwise it
 * fetches and puts the result in the same slot, a free slot or the least recently used one, and,
 * when a folder is set, writes that slot to a file pair. setCrlStatus stamps status and expiry on
 * an existing slot, and the constructor reloads slots saved earlier.
 */
package ua.minevan.DsLib.Certificates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.PathUtil;
import ua.minevan.DsLib.Utils.Two;

/**
 * Простое кэширование CRL
 */
public class CertificateConstructedMemoryCache extends CertificateConstructedCache {
	/**
	 * Folder holding CrlEntryN.uri and CrlEntryN.crl pairs, where N is the slot index; null turns
	 * persistence off.
	 */
	String permanentStorage;
	/**
	 * Stamped into a record's lru on each hit or store; a smaller stamp means older use.
	 */
	int nextLRU;
	int maxSlots;

	ArrayList<CrlCacheRecord> crls = new ArrayList<CrlCacheRecord>();
	final Object cacheMutex = new Object();

	private int getIndex(String uri) {
		for (int n = 0; n < crls.size(); n++)
			if (crls.get(n).uri.equals(uri))
				return n;
		return -1;
	}

	private static byte[] readAllBytes(String fileName) throws IOException {
		File fl = new File(fileName);
		FileInputStream f = new FileInputStream(fl);
		try {
			byte[] buf = new byte[(int) fl.length()];
			f.read(buf);
			return buf;
		} finally {
			f.close();
		}
	}

	@Override
	public Two<CertRevocationList, Integer> getCrl(String uri) {
		nextLRU++;

		// 31 overflow
		if (nextLRU > 0x7FFFFFF0) {
			// Restarting at 8 and shifting every stamp right by 28 bits drops old stamps to 0..7
			// (e.g. 0x7FFFFFF1 becomes 7), below every new stamp, while keeping most of their
			// order.
			nextLRU = 8;
			for (CrlCacheRecord rec : crls)
				rec.lru = rec.lru >>> 28;
		}

		synchronized (cacheMutex) {
			int idx = getIndex(uri);
			// Only CCHS_TMPVALID or CCHS_UNKNOWN entries within their upTo (0 = no limit) are
			// served; anything else forces a fresh fetch that replaces the slot.
			if (idx >= 0 && (crls.get(idx).status == CCHS_TMPVALID || crls.get(idx).status == CCHS_UNKNOWN)
					&& (crls.get(idx).upTo == 0 || crls.get(idx).upTo > System.currentTimeMillis())) {
				CrlCacheRecord rec = crls.get(idx);
				rec.lru = nextLRU;
				return new Two<CertRevocationList, Integer>(rec.crl, rec.status);
			}

			Two<CertRevocationList, Integer> two = super.getCrl(uri);

			// Ignored or failed fetches are returned as they are and never take a slot.
			if (two.first == null)
				return two;

			CrlCacheRecord rec = new CrlCacheRecord();
			rec.uri = uri;
			rec.crl = two.first;
			rec.status = CCHS_UNKNOWN;
			rec.upTo = 0;
			rec.lru = nextLRU;

			if (idx >= 0)
				crls.set(idx, rec);
			else if (crls.size() < maxSlots) {
				crls.add(rec);
				idx = crls.size() - 1;
			} else {
				// Находим самый старый
				idx = 0;
				// With all slots full, the smallest lru stamp is overwritten; on a tie the lowest
				// index wins.
				for (int n = 1; n < crls.size(); n++)
					if (crls.get(n).lru < crls.get(idx).lru)
						idx = n;
				crls.set(idx, rec);
			}

			if (permanentStorage != null) {
				// Files are named by slot index, so an evicted record's files are overwritten too.
				savePermanentStorage(idx, crls.get(idx).uri, crls.get(idx).crl.getEncoded());
			}

			return two;
		}
	}

	protected Two<String, byte[]> loadPermanentStorage(int index) {
		try {
			String fileName = "CrlEntry" + Integer.toString(index) + ".uri";
			byte[] buf = readAllBytes(PathUtil.combine(permanentStorage, fileName));
			fileName = "CrlEntry" + Integer.toString(index) + ".crl";
			byte[] bufCrl = readAllBytes(PathUtil.combine(permanentStorage, fileName));

			fileName = new String(buf, "UTF8");
			return new Two<String, byte[]>(fileName, bufCrl);
		} catch (IOException e) {
			return null;
		}
	}

	protected void savePermanentStorage(int index, String uri, byte[] crlBuf) {
		try {
			String fileName = "CrlEntry" + Integer.toString(index) + ".uri";
			FileOutputStream f = new FileOutputStream(PathUtil.combine(permanentStorage, fileName));
			try {
				f.write(uri.getBytes("UTF8"));
			} finally {
				f.close();
			}

			fileName = "CrlEntry" + Integer.toString(index) + ".crl";
			f = new FileOutputStream(PathUtil.combine(permanentStorage, fileName));
			try {
				f.write(crlBuf);
			} finally {
				f.close();
			}
		} catch (IOException e) {
		}
	}

	@Override
	public void setCrlStatus(String uri, int status, long upTo) {
		super.setCrlStatus(uri, status, upTo);
		synchronized (cacheMutex) {
			int idx = getIndex(uri);
			// Status is recorded only for a URI already cached; other URIs are ignored.
			if (idx >= 0) {
				crls.get(idx).status = status;
				crls.get(idx).upTo = upTo;
			}
		}
	}

	public CertificateConstructedMemoryCache(CertificateFinder trustedStore, CertificateFinder generalStore,
			UriTransport transport, int maxSlots, String permanentStorage) {
		super(trustedStore, generalStore, transport);

		// Fewer than two slots falls back to the default, e.g. 0 or 1 becomes 8.
		if (maxSlots < 2)
			maxSlots = 8;

		this.maxSlots = maxSlots;
		this.nextLRU = 0;

		// Restore reads slots 0, 1, 2 and so on, and stops at the first index whose files cannot
		// be read; a pair whose CRL fails to parse is skipped. Restored records have lru 0, upTo 0
		// and unknown status, so getCrl serves them until a status is set.
		if (permanentStorage != null && permanentStorage.length() > 0) {
			this.permanentStorage = permanentStorage;

			// Восстанавливаем кэш
			for (int n = 0; n < maxSlots; n++) {
				Two<String, byte[]> two = loadPermanentStorage(n);
				if (two == null)
					break;
				try {
					CrlCacheRecord rec = new CrlCacheRecord();
					rec.uri = two.first;
					rec.crl = new CertRevocationList(two.second);
					rec.status = CCHS_UNKNOWN;
					crls.add(rec);
				} catch (CertificateException e) {
				}
			}

		}
	}

	public static class CrlCacheRecord {
		public String uri;
		public CertRevocationList crl;
		public int status;
		public int lru;
		public long upTo;
	}
}
