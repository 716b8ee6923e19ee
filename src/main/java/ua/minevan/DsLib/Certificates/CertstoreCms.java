/*
 * In-memory list of certificate encodings, filled from a CMS signature's additional certificates
 * or by addCertificate. findCertificate decodes every entry on each call and returns the stored
 * bytes of the first match. getEncoded packs the list back into a CMS structure, and
 * storeCertificates writes each entry to a file named by makeCachingFilename.
 */
package ua.minevan.DsLib.Certificates;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.CmsSigned;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.PathUtil;
import ua.minevan.DsLib.Utils.Pointer;
import ua.minevan.DsLib.Utils.Two;

public class CertstoreCms extends CertificateFinder {
	protected ArrayList<byte[]> certs = new ArrayList<byte[]>();

	public void addCertificate(byte[] encoded) {
		// The input is cloned before PEM filtering, so the caller's array is left unchanged.
		byte[] dec = Certificate.filterPEM(encoded.clone());
		certs.add(dec);
	}

	public CertstoreCms(CmsSigned signature) {
		if (signature != null) {
			// Additional certificates are read by index until the signature returns null.
			for (int n = 0;; n++) {
				Certificate cert = signature.getAdditionalCertificate(n);

				if (cert == null)
					break;

				certs.add(cert.getEncoded());
			}
		}
	}

	public static String makeCachingFilename(Certificate cert) {
		int hash = 1;
		int n;
		String fileNamePrefix = null;

		try {
			fileNamePrefix = cert.getIssuerName("SERIALNUMBER");
		} catch (CertificateException e) {
		}

		// Without an issuer SERIALNUMBER, the prefix is "R" plus a hash of the issuer DN. The hash
		// stays below 8955043, so the number is 1000000 to 9955042, always seven digits, and 167 *
		// hash + 1275 never overflows an int.
		if (fileNamePrefix == null) {
			byte[] dn = cert.getIssuerDN();

			// calc a simple hash of the issuer DN
			for (n = 0; n < dn.length; n++)
				hash = (167 * hash + 5 * (dn[n] & 0xFF)) % 8955043;

			fileNamePrefix = "R" + Integer.toString(1000000 + hash);
		} else {
			// Disallowed characters are mapped into 'a' to 'z' by their code modulo 26, e.g. a
			// space (32) becomes 'g' and '.' (46) becomes 'u'; the prefix is then cut to 20
			// characters.
			StringBuilder nb = new StringBuilder(fileNamePrefix);
			// replace characters other than letters, digits, '-' and '_'
			for (n = 0; n < nb.length(); n++)
				if (!((nb.charAt(n) >= '0' && nb.charAt(n) <= '9')
						|| (nb.charAt(n) >= 'A' && nb.charAt(n) <= 'Z') || (nb.charAt(n) >= 'a' && nb.charAt(n) <= 'z')
						|| nb.charAt(n) == '-' || nb.charAt(n) == '_'))
					nb.setCharAt(n, (char) (nb.charAt(n) % 26 + 'a'));

			// trim too long string
			if (nb.length() > 20)
				nb.setLength(20);

			fileNamePrefix = nb.toString();
		}
		try {
			// A serial that cannot be rendered gets the fixed suffix "-CERT.cer", so such
			// certificates with the same prefix share one file name.
			fileNamePrefix += "-" + cert.getSerialAsText() + ".cer";
		} catch (CertificateException e) {
			fileNamePrefix += "-CERT.cer";
		}

		return fileNamePrefix;
	}

	@Override
	public byte[] findCertificate(int searchBy, byte[] data) throws CertificateException {
		for (byte[] s : certs) {
			Certificate obj = new Certificate(s);
			if (searchBy == FCM_KEYID) {
				byte[] ski = obj.getSubjectKeyIdentifier();
				if (new Pointer(ski).CompareTo(data))
					return s;
			}
			if (searchBy == FCM_SUBJECT) {
				byte[] subject = obj.getSubjectDN();
				if (new Pointer(subject).CompareTo(data))
					return s;
			}
			if (searchBy == FCM_ISSUERnSERIAL) {
				Two<Pointer, Integer> serialInfo = null;
				Two<Pointer, Integer> issuerInfo = null;

				// Parsing depends only on data, so a malformed query ends the whole search with
				// null at the first entry.
				try {
					serialInfo = Ddec.DerGetElementPtr(data, "Ssi");
					issuerInfo = Ddec.DerGetElementPtr(data, "Ss");
				} catch (DdecException e) {
					return null;
				}

				byte[] serial = obj.getSerial();
				// The serial is compared first; the issuer DN is copied and compared only on a
				// serial match.
				if (serialInfo.first.CompareTo(serial)) {
					byte[] dn = obj.getIssuerDN();
					byte[] dnq = issuerInfo.first.Copy(issuerInfo.second);
					if (CertificateFinder.compareToDN(dnq, 0, dnq.length, dn))
						return s;
				}
			}
		}
		return null;
	}

	public int getCertificateCount() {
		return certs.size();
	}

	public byte[] getCertificate(int num) {
		// A copy is returned, so callers cannot alter stored entries; an index past the end gives
		// null.
		if (num >= certs.size())
			return null;

		return certs.get(num).clone();
	}

	public byte[] getEncoded() {
		CmsSigned s = new CmsSigned(false);
		int m;
		for (m = 0; m < certs.size(); m++) {
			try {
				// Entries that the CMS builder rejects are left out without notice.
				s.addCertificate(certs.get(m));
			} catch (CertificateException e) {
			}
		}
		try {
			return s.getEncoded();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Сохранить сертификаты в файлы в указанной папке
	 * 
	 * @param folderName Папка
	 */
	public void storeCertificates(String folderName) throws IOException {
		for (int n = 0; n < certs.size(); n++) {
			FileOutputStream f;

			// Пытаемся прочитать сертификат
			try {
				// Entries that fail to parse are skipped, but file errors propagate and stop the
				// loop; the file gets the re-encoded certificate, not the stored bytes.
				Certificate cert = new Certificate(certs.get(n));
				f = new FileOutputStream(PathUtil.combine(folderName, makeCachingFilename(cert)));
				try {
					f.write(cert.getEncoded());
				} finally {
					f.close();
				}
			} catch (CertificateException e) {
			}
		}
	}

}
