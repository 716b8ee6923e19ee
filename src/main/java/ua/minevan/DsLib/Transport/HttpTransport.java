/*
 * Carries the UriTransport GET and POST calls over java.net.HttpURLConnection. open prepares a
 * connection with the method and headers, and send writes any body, checks the status and reads
 * the whole answer. Each call uses a fresh connection, which send always disconnects.
 */
package ua.minevan.DsLib.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * UriTransport over HTTP. An answer other than 2xx is an IOException.
 */
public class HttpTransport extends UriTransport
{
	public HttpTransport()
	{
	}

	@Override
	public byte[] get(String uri, String accept, Map<String, String> headers) throws IOException
	{
		return send(open(uri, "GET", accept, headers), null);
	}

	@Override
	public byte[] post(String uri, byte[] data, String contentType, Map<String, String> headers) throws IOException
	{
		HttpURLConnection c = open(uri, "POST", null, headers);
		if (contentType != null)
			c.setRequestProperty("Content-Type", contentType);
		return send(c, data);
	}

	private static HttpURLConnection open(String uri, String method, String accept, Map<String, String> headers) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
		c.setRequestMethod(method);
		if (accept != null)
			c.setRequestProperty("Accept", accept);
		// These entries are set after Accept, so an Accept key in headers replaces the accept
		// argument.
		if (headers != null)
			for (Map.Entry<String, String> h : headers.entrySet())
				c.setRequestProperty(h.getKey(), h.getValue());
		return c;
	}

	private static byte[] send(HttpURLConnection c, byte[] data) throws IOException
	{
		try
		{
			if (data != null)
			{
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream())
				{
					out.write(data);
				}
			}
			// getResponseCode sends the request if it has not gone yet, which is how a GET with no
			// body is issued.
			int code = c.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " from " + c.getURL());
			try (InputStream in = c.getInputStream())
			{
				return in.readAllBytes();
			}
		}
		finally
		{
			// This runs on success and on every exception, including the status check above, so no
			// connection is left open.
			c.disconnect();
		}
	}
}
