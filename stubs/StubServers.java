/*
 * Stand-in (stubs/, test code): starts all the stand-in servers on loopback ports for a run by
 * hand (see README): a StubCa with a new key, a TSA certificate it issues, and StubTsa, StubOcsp,
 * StubCrlPoint (publishing the CA's CRL as ca.crl) and StubCmp (holding the CA and TSA
 * certificates); prints their addresses and serves until stopped. Settings (system properties):
 * stubs.host, stubs.tsa.port, stubs.ocsp.port, stubs.crl.port, stubs.cmp.port (0 or unset = any
 * free port), stubs.tsa.policy (the TSA policy OID), stubs.revoked (serials revoked now, decimal,
 * comma-separated).
 */
package stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Hex;

public class StubServers {
    public static void main(String[] args) throws Exception {
        StubCa ca = StubCa.create("CN=Stub CA");
        for (String s : System.getProperty("stubs.revoked", "").split(","))
            if (!s.isBlank())
                ca.revoke(new BigInteger(s.trim()), new Date(), CRLReason.unspecified);
        KeyPair tsaKey = StubCa.rsa();
        byte[] tsaCert = ca.issue("CN=Stub TSA", tsaKey.getPublic(), new Extension(Extension.extendedKeyUsage, true,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
        StubTsa tsa = new StubTsa(port("tsa"), tsaKey.getPrivate(), tsaCert,
                System.getProperty("stubs.tsa.policy", "1.2.804.2.1.1.1.2.3.1"));
        StubOcsp ocsp = new StubOcsp(port("ocsp"), ca);
        StubCrlPoint crl = new StubCrlPoint(port("crl"));
        StubCmp cmp = new StubCmp(port("cmp"));
        cmp.add(ca.cert.getEncoded());
        cmp.add(tsaCert);
        System.out.println("TSA  " + tsa.url());
        System.out.println("OCSP " + ocsp.url());
        System.out.println("CRL  " + crl.publish("ca.crl", ca));
        System.out.println("CMP  " + cmp.url() + "services/cmp/ (key ids: CA " + ski(ca.cert) + ", TSA "
                + ski(new X509CertificateHolder(tsaCert)) + ")");
        Thread.currentThread().join();
    }

    static int port(String name) {
        return Integer.parseInt(System.getProperty("stubs." + name + ".port", "0"));
    }

    static String ski(X509CertificateHolder c) {
        return Hex.toHexString(SubjectKeyIdentifier.fromExtensions(c.getExtensions()).getKeyIdentifier());
    }
}
