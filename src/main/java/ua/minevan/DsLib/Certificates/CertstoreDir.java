/*
 * Certificate finder that searches a folder on every call, parsing each .crt or .cer file in turn
 * and returning the encoding of the first one that matches the key; nothing is kept between calls.
 */
package ua.minevan.DsLib.Certificates;

import java.io.File;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.Pointer;

public class CertstoreDir extends CertificateFinder {
	String folder;

	public CertstoreDir(String folder) {
		this.folder = folder;
	}

	@Override
	public byte[] findCertificate(int searchBy, byte[] data) {
		Pointer serialData = new Pointer(null);
		Pointer issuerDn = new Pointer(null);
		boolean result = false;
		int issuerDnLen = 0;
		Certificate cert = null;
		File[] certs;

		if (folder == null)
			return null;

		// For issuer-and-serial queries, the serial element and the issuer DN are located once,
		// before the scan; a malformed query returns null.
		if (searchBy == FCM_ISSUERnSERIAL) {
			try {
				serialData = Ddec.DerGetElementPtr(data, "Ssi").first;
				issuerDn = Ddec.DerGetElementPtr(data, "Ss").first;
				issuerDnLen = Ddec.DerGetElementPtr(data, "Ss").second;
			} catch (DdecException e1) {
				return null;
			}
		}

		// Получаем список файлов в каталоге
		certs = new File(folder).listFiles();

		// Null means the folder is missing or unreadable; listFiles gives no fixed order, so when
		// several files match, which one wins is not fixed.
		if (certs == null)
			return null;

		int m = 0;
		for (m = 0; m < certs.length; m++)
			if ((certs[m].getName().toLowerCase().endsWith(".crt")
					|| certs[m].getName().toLowerCase().endsWith(".cer"))
					&& !certs[m].isDirectory() && !certs[m].isHidden()) {

				// Пытаемся прочитать и сравнить сертификат
				try {
					// A file that fails to load or compare is skipped by the catch below.
					cert = new Certificate(certs[m].getAbsolutePath());

					if (searchBy == FCM_ISSUERnSERIAL) {
						byte[] serial = cert.getSerial();
						if (serialData.CompareTo(serial)) {
							byte[] dn = cert.getIssuerDN();
							byte[] compareWith = issuerDn.Copy(issuerDnLen);
							if (CertificateFinder.compareToDN(compareWith, 0, compareWith.length, dn))
								result = true;
						}
					}
					if (searchBy == FCM_KEYID && !result) {
						byte[] ski = cert.getSubjectKeyIdentifier();
						if (new Pointer(data).CompareTo(ski))
							result = true;
					}
					if (searchBy == FCM_SUBJECT && !result) {
						byte[] subject = cert.getSubjectDN();
						if (new Pointer(data).CompareTo(subject))
							result = true;
					}
				} catch (Exception e) {
					continue;
				}

				// Если не нашли - обрабатываем следующий сертификат
				if (result)
					break;
			}

		// cert still holds the matching certificate, because the loop breaks right after a match.
		if (result)
			return cert.getEncoded();

		return null;
	}
}
