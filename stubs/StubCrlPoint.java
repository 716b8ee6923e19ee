/*
 * Stand-in (stubs/, test code): a CRL distribution point over HTTP. Each CA published under a name
 * (publish) answers a GET of that name with a CRL that the CA signs at that moment from its
 * revoked list (application/pkix-crl); other names get 404.
 */
package stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

public class StubCrlPoint extends StubServer {
    private final Map<String, StubCa> cas = new ConcurrentHashMap<>();

    public StubCrlPoint(int port) throws Exception {
        super(port);
    }

    /** Serves ca's CRLs under name; returns their address, for a certificate's CRL distribution point. */
    public String publish(String name, StubCa ca) {
        cas.put(name, ca);
        return url() + name;
    }

    @Override
    protected byte[] answer(HttpExchange ex, byte[] body) throws Exception {
        StubCa ca = cas.get(ex.getRequestURI().getPath().substring(1));
        if (!ex.getRequestMethod().equals("GET") || ca == null)
            return null;
        ex.getResponseHeaders().set("Content-Type", "application/pkix-crl");
        return ca.crl();
    }
}
