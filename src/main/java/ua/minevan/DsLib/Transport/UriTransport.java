package ua.minevan.DsLib.Transport;

import java.io.IOException;
import java.util.Map;

/**
 * Abstract UriTransport carries requests to outside servers (time-stamp, OCSP, CRL, CMP) and
 * returns their answers.
 */
public abstract class UriTransport
{
	/**
	 * @param accept  the Accept header, or null
	 * @param headers further request headers, or null
	 * @return the body of the answer
	 */
	public abstract byte[] get(String uri, String accept, Map<String, String> headers) throws IOException;

	/**
	 * @param contentType the type of data, or null
	 * @param headers     further request headers, or null
	 * @return the body of the answer
	 */
	public abstract byte[] post(String uri, byte[] data, String contentType, Map<String, String> headers) throws IOException;
}
