/*
 * Stand-in (stubs/, test code): the loopback HTTP server that each stand-in for an outside server
 * runs on: the time-stamp authority (StubTsa), the OCSP responder (StubOcsp), the CRL distribution
 * point (StubCrlPoint) and the CMP certificate lookup (StubCmp). It binds to the host named by the
 * system property stubs.host (the loopback address when unset) on the given port (0 = any free
 * port); url() tells where it listens.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public abstract class StubServer implements AutoCloseable {
    private final HttpServer server;

    protected StubServer(int port) throws IOException {
        String host = System.getProperty("stubs.host");
        InetAddress address = host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address, ending in "/". */
    public String url() {
        InetSocketAddress a = server.getAddress();
        String host = a.getAddress().getHostAddress();
        if (a.getAddress() instanceof Inet6Address)
            host = "[" + host + "]";
        return "http://" + host + ":" + a.getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Answers one request; sets the answer's Content-Type through the exchange. null = 404; an
     * exception = 400.
     */
    protected abstract byte[] answer(HttpExchange ex, byte[] body) throws Exception;

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        try (InputStream in = ex.getRequestBody()) {
            out = answer(ex, in.readAllBytes());
            if (out == null) {
                code = 404;
                out = new byte[0];
            }
        } catch (Exception e) {
            code = 400;
            out = String.valueOf(e).getBytes("UTF-8");
        }
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Whether the request is a POST of the given Content-Type. */
    static boolean isPost(HttpExchange ex, String contentType) {
        return ex.getRequestMethod().equals("POST")
                && contentType.equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Type"));
    }
}
