/*
 * Checks that key stores fetch certificates from a local CMP server by key identifier. zs2()
 * builds a minimal ZS2 container whose only useful content is the identifier of a certificate's
 * key, so the store can ask the server without opening the key. The first test loads three
 * certificates into the server and looks up one owner's certificate and its chain. The second test
 * points at a port that was just freed and expects zero or an IOException.
 */
package ua.minevan.DsLib.KeyStores;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import stubs.StubCa;
import stubs.StubCmp;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.Transport.HttpTransport;

/** Certificate lookup of the key stores through HttpTransport from the stand-in CMP server (stubs/StubCmp). */
public class CmpLookupTest {
    /** A ZS2 container: its (here unreadable) encrypted key and the key identifier in hex. */
    static byte[] zs2(byte[] kid) throws Exception {
        // kid goes in as uppercase hex ASCII, so a 20-byte id becomes 40 text bytes.
        byte[] key = new byte[40], text = Hex.toHexString(kid).toUpperCase().getBytes("ASCII");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two fixed bytes come first, then each part as a four-byte little-endian length and its
        // bytes; a length of 40 is written as 40,0,0,0.
        out.write(new byte[] {'Q', 'L', (byte) key.length, 0, 0, 0});
        out.write(key);
        out.write(new byte[] {(byte) text.length, 0, 0, 0});
        out.write(text);
        return out.toByteArray();
    }

    @Test
    public void storeAndChainAreFilledFromTheServer() throws Exception {
        StubCa ca = StubCa.create("CN=Test CA");
        KeyPair k = StubCa.rsa();
        Certificate mine = new Certificate(ca.issue("CN=Key owner", k.getPublic()));
        try (StubCmp cmp = new StubCmp(0)) {
            cmp.add(ca.cert.getEncoded());
            cmp.add(ca.issue("CN=Someone else", KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic()));
            cmp.add(mine.getEncoded());
            // host:port, as a setting gives it: the store adds http:// and /services/cmp/
            String where = cmp.url().substring("http://".length(), cmp.url().length() - 1);

            KeyStoreZS2 ks = new KeyStoreZS2(zs2(mine.getSubjectKeyIdentifier()), new InternationalAlgFactory());
            // Before the lookup the store has no certificates.
            assertEquals(0, ks.getCertificates(0, false, 0, null).length);
            // Of the three certificates on the server, only mine matches the key identifier, so
            // the count is 1.
            assertEquals(1, ks.findAssociatedCertificatesByCMP(0, new HttpTransport(), where));
            Certificate[] got = ks.getCertificates(0, false, 0, null);
            assertEquals(1, got.length);
            assertTrue(mine.isEqualTo(got[0].getEncoded()));

            // With true the chain has two certificates, the owner's and the CA's; with false it
            // has one.
            CertstoreCms chain = KeyStoreDAT.getCertificateChainCMP(new HttpTransport(), where, mine.getSubjectKeyIdentifier(), true);
            assertEquals(2, chain.getCertificateCount());
            Certificate caCert = new Certificate(ca.cert.getEncoded());
            // The CA certificate is found in the chain by its subject key identifier.
            assertArrayEquals(caCert.getEncoded(), chain.findCertificate(1, caCert.getSubjectKeyIdentifier()));
            assertEquals(1, KeyStoreZS2.getCertificateChainCMP(new HttpTransport(), where, mine.getSubjectKeyIdentifier(), false).getCertificateCount());
        }
    }

    @Test
    public void unreachableServerFindsNothing() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a port on which nothing listens.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String where = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
        KeyStoreZS2 ks = new KeyStoreZS2(zs2(new byte[20]), new InternationalAlgFactory());
        // An unreachable server makes the store's lookup return 0 rather than throw.
        assertEquals(0, ks.findAssociatedCertificatesByCMP(0, new HttpTransport(), where));
        try {
            // The chain fetch throws IOException instead.
            KeyStoreDAT.getCertificateChainCMP(new HttpTransport(), where, new byte[20], true);
            fail();
        } catch (IOException e) {
        }
    }
}
