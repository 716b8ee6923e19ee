package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.Transport.HttpTransport;

/**
 * Запрос и хранение сертификатов и CRL в папках + получение списков CRL
 * протоколом HTTP
 */
public class CertificateDirHttpCache extends CertificateConstructedCache {

	/**
	 * Конструктор
	 * 
	 * @param trustedDir Папка с доверенными сертификатами
	 * @param generalDir Папка с недоверенными сертификатами и кэшированными
	 */
	public CertificateDirHttpCache(String trustedDir, String generalDir) {
		// Trusted and general certificates are read from folders; CRLs and OCSP are fetched over
		// HTTP.
		super(new CertstoreDir(trustedDir), new CertstoreDir(generalDir), new HttpTransport());
	}
}
