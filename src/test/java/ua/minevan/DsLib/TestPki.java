/*
 * Makes keys and certificates with BouncyCastle and the JDK providers alone. rsa and ec generate
 * pairs, builder starts a certificate from names, serial, validity and public key, and sign
 * finishes it with the issuer's key. Callers add extensions between builder and sign, and ext
 * supplies the identifier helpers for that.
 */
package ua.minevan.DsLib;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: makes keys and X.509 certificates with BouncyCastle, independently of the library.
 */
public class TestPki {
    public static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA, generated fresh on every call.
        g.initialize(2048);
        return g.generateKeyPair();
    }

    public static KeyPair ec(String curve) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        // The curve is named as the JDK expects, for example "secp256r1".
        g.initialize(new ECGenParameterSpec(curve));
        return g.generateKeyPair();
    }

    /** A certificate builder; extensions are added by the caller. */
    public static X509v3CertificateBuilder builder(String issuer, String subject, BigInteger serial,
            Date from, Date to, PublicKey key) {
        return new JcaX509v3CertificateBuilder(new X500Name(issuer), serial, from, to, new X500Name(subject), key);
    }

    public static byte[] sign(X509v3CertificateBuilder b, PrivateKey issuerKey) throws Exception {
        // Any issuer key that is not RSA is taken to be EC, and the signature always uses SHA-256.
        String alg = issuerKey.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA";
        return b.build(new JcaContentSignerBuilder(alg).build(issuerKey)).getEncoded();
    }

    public static JcaX509ExtensionUtils ext() throws Exception {
        return new JcaX509ExtensionUtils();
    }
}
