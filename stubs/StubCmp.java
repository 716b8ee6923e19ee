/*
 * Stand-in (stubs/, test code): the CMP certificate lookup that DsLib's key stores ask at
 * <address>/services/cmp/ (DatSlot.RequestCmpServer). The request is a PKCS#7 data ContentInfo
 * holding a 120-byte query: byte 0 = 13, byte 8 = the number of key identifiers (1 or 2), each in
 * a 32-byte zero-padded field at offset 12 and 44, byte 112 = 1 to ask for the issuers' chain too.
 * The answer is a data ContentInfo holding an 8-byte header (here: the number of key identifiers
 * asked and of certificates sent, 4 bytes each, little-endian; the client skips it) and then a
 * certificates-only CMS SignedData with the certificates of the stub's list whose subject key
 * identifier was asked for (and, when asked, their issuers found in the list by authority key
 * identifier).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;

import com.sun.net.httpserver.HttpExchange;

public class StubCmp extends StubServer {
    private final List<X509CertificateHolder> certs = new CopyOnWriteArrayList<>();

    public StubCmp(int port) throws Exception {
        super(port);
    }

    /** Adds a certificate that the lookup can find. */
    public void add(byte[] cert) throws Exception {
        certs.add(new X509CertificateHolder(cert));
    }

    @Override
    protected byte[] answer(HttpExchange ex, byte[] body) throws Exception {
        if (!ex.getRequestURI().getPath().equals("/services/cmp/"))
            return null;
        if (!ex.getRequestMethod().equals("POST"))
            throw new IllegalArgumentException("expects a POST");
        ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(body));
        byte[] q = ASN1OctetString.getInstance(ci.getContent()).getOctets();
        if (!ci.getContentType().equals(CMSObjectIdentifiers.data) || q.length != 120 || q[0] != 13
                || q[8] < 1 || q[8] > 2)
            throw new IllegalArgumentException("not a certificate query");
        List<X509CertificateHolder> found = new ArrayList<>();
        for (int i = 0; i < q[8]; i++) {
            X509CertificateHolder c = bySki(Arrays.copyOfRange(q, 12 + 32 * i, 44 + 32 * i));
            for (int depth = 0; c != null && !found.contains(c) && depth < 16; depth++) {
                found.add(c);
                if (q[112] == 0 || c.getSubject().equals(c.getIssuer()))
                    break;
                AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(c.getExtensions());
                c = aki == null || aki.getKeyIdentifierOctets() == null ? null : bySki(aki.getKeyIdentifierOctets());
            }
        }
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addCertificates(new JcaCertStore(found));
        byte[] cms = g.generate(new CMSAbsentContent()).getEncoded();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {q[8], 0, 0, 0, (byte) found.size(), 0, 0, 0});
        out.write(cms);
        return new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(out.toByteArray())).getEncoded("DER");
    }

    /** The certificate whose subject key identifier is id, zero-padded as in the query. */
    private X509CertificateHolder bySki(byte[] id) {
        for (X509CertificateHolder c : certs) {
            SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(c.getExtensions());
            byte[] k = ski == null ? null : ski.getKeyIdentifier();
            if (k != null && k.length <= id.length && Arrays.equals(k, Arrays.copyOf(id, k.length))
                    && Arrays.equals(new byte[id.length - k.length], Arrays.copyOfRange(id, k.length, id.length)))
                return c;
        }
        return null;
    }
}
