package ua.minevan.DsLib.Certificates;

import ua.minevan.DsLib.CertRevocationList;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.OcspResponse;
import ua.minevan.DsLib.Utils.Two;

/**
 * Кэширование результатов CM Для обеспечения многопоточности возвращаемый
 * объекты не следует модифицировать
 *
 * Логический порядок действий: getCertStatus -> getCrlByRef -> getCrl ->
 * getOcspByRef -> getOcsp -> getSignerOf -> setCrlStatus -> setCertStatus
 */
public class CertificateValidatorCache {
	/**
	 * Сертификат недоступен или частичный CRL недоступен
	 */
	public final static int CCHS_UNKNOWN = 0;

	/**
	 * Действителен при проверке по CRL. Период обновления CRL не просрочен
	 */
	public final static int CCHS_TMPVALID = 1;

	/**
	 * Сертификат доверенный
	 */
	public final static int CCHS_TRUSTED = 2;

	/**
	 * Сертификат не действителен и закэширован (в том числе на неопределенный
	 * срок) Например, год CRL < 1990, CRL просрочен, сертификат отозван или не
	 * действователен
	 */
	public final static int CCHS_UNTRUSTED = 3;

	/**
	 * Сертификат может быть - закэширован. Дополнительной информации о состоянии не
	 * предоставляется. Осуществляется автоматическое принудительное удаление
	 * неправильных CRL, недоверенных сертификатов
	 */
	public final static int CCHS_INVALIDATE = 8;

	// Информация CRL - игнорируется
	public final static int CCHS_CRL_IGNORE = 7;

	/**
	 * Запрос CRL по URI точке распределения + crl|без поддеревьев
	 */
	public Two<CertRevocationList, Integer> getCrl(String uri) {
		return new Two<CertRevocationList, Integer>(null, CCHS_UNKNOWN);
	}

	/**
	 * Получение закэшированного CRL вызывающей стороной по ref и субъекту
	 * сертификата. Время обновления CRL проверяется вызывающей стороной
	 * самостоятельно. Просроченный CRL оставлять в кэше, но возвращать null
	 */
	public CertRevocationList getCrlByRef(byte[] ref, byte[] dn) {
		return null;
	}

	/**
	 * Установка информации о статусе CRL в кэше
	 * 
	 * @param uri   уникальный URI CRL
	 * @param tag   одно из значений CCHS_TMPVALID, CCHS_UNKNOWN, CCHS_UNTRUSTED (в
	 *              том числе на неопределенный срок)
	 * @param until 0 или фактическое время, до которого можно использовать CRL (не
	 *              будет меняться)
	 */
	public void setCrlStatus(String uri, int tag, long until) {
	}

	/**
	 * The default has no finder; subclasses return their certificate store.
	 */
	public CertificateFinder getCertificateFinder() {
		return null;
	}

	/**
	 * Сообщить, поддерживается ли запрос OCSP
	 * 
	 * @return true - поддерживается
	 */
	public boolean isOcspSupport() {
		return false;
	}

	/**
	 * Получение закэшированного OCSP-сообщения
	 */
	public OcspResponse getOcspByRef(byte[] ref) {
		return null;
	}

	/**
	 * Запросить OCSP соообщение от сервера
	 * 
	 * @param destinationUri адрес сервера
	 * @param ocspRequest    тело запроса
	 * @return двоичные данные ответа
	 */
	public byte[] getOcsp(String destinationUri, byte[] ocspRequest) {
		return null;
	}

	/**
	 * Получить статус сертификата. Получение отозванного - ОК, не обрабатывается и
	 * не кэшируется если OCSP/CRL - ненадежны. Кэширование действует только на
	 * справочную информацию
	 * 
	 * @param cert проверяемый сертификат
	 * @return состояние сертификата
	 */
	public int getCertStatus(Certificate cert) throws CertificateException {
		return CCHS_UNKNOWN;
	}

	/**
	 * Установить для сертификата признак - действительный/недействительный
	 * 
	 * @param cert  целевой сертификат
	 * @param tag   одно из значений CCHS_TRUSTED, CCHS_UNTRUSTED (в том числе на
	 *              неопределенный срок)
	 * @param until 0 или фактическое время, до которого можно использовать
	 *              сертификат (не будет меняться)
	 */
	public void setCertStatus(Certificate cert, int tag, long until) {
	}

	/**
	 * Получить сертификат подписавшего
	 * 
	 * @param cert проверяемый сертификат
	 * @throws CertificateException
	 */
	public Two<Certificate, Integer> getSignerOf(Certificate cert) throws CertificateException {
		return new Two<Certificate, Integer>(null, CCHS_UNKNOWN);
	}
}
