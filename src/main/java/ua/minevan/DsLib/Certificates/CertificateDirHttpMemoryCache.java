/*
 * Memory-cached validator cache whose trusted and general finders are folders and whose transport
 * is HTTP.
 */
package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.Transport.HttpTransport;

public class CertificateDirHttpMemoryCache extends CertificateConstructedMemoryCache {
	public CertificateDirHttpMemoryCache(String trustedDir, String generalDir, int maxSlots, String permanentStorage) {
		super(new CertstoreDir(trustedDir), new CertstoreDir(generalDir), new HttpTransport(), maxSlots,
				permanentStorage);
	}
}
