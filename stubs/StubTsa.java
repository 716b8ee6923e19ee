/*
 * Stand-in (stubs/, test code): a time-stamp authority (RFC 3161 over HTTP). A POST of
 * application/timestamp-query gets an application/timestamp-reply: a time-stamp token over the
 * request's hash (of any algorithm: the hash comes ready-made), with its nonce, the stub's policy
 * and, when asked, the TSA certificate, signed now with the TSA key; a request for another policy
 * gets a rejection (unacceptedPolicy). BouncyCastle's bcpkix does the protocol work.
 */
package stubs;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;

public class StubTsa extends StubServer {
    private final TimeStampTokenGenerator tokens;
    private final ASN1ObjectIdentifier policy;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    /**
     * @param key    the TSA key
     * @param cert   the TSA certificate: its extended key usage must be timeStamping alone, critical
     * @param policy the TSA policy OID
     */
    public StubTsa(int port, PrivateKey key, byte[] cert, String policy) throws Exception {
        super(port);
        this.policy = new ASN1ObjectIdentifier(policy);
        X509CertificateHolder holder = new X509CertificateHolder(cert);
        tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build(
                        key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA", key, holder),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                this.policy);
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(holder)));
    }

    @Override
    protected byte[] answer(HttpExchange ex, byte[] body) throws Exception {
        if (!isPost(ex, "application/timestamp-query"))
            throw new IllegalArgumentException("expects a POST of application/timestamp-query");
        TimeStampRequest req = new TimeStampRequest(body);
        TimeStampResp resp;
        if (req.getReqPolicy() != null && !req.getReqPolicy().equals(policy))
            resp = new TimeStampResp(new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText("policy not accepted"),
                    new PKIFailureInfo(PKIFailureInfo.unacceptedPolicy)), null);
        else
            resp = new TimeStampResp(new PKIStatusInfo(PKIStatus.granted), tokens.generate(req,
                    BigInteger.valueOf(serial.incrementAndGet()), new Date()).toCMSSignedData().toASN1Structure());
        ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
        return resp.getEncoded("DER");
    }
}
