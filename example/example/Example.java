/*
 * Runs the whole life of a signing key and writes each file it makes into one working folder. A
 * key and certificate are made in a fresh PKCS#12 store and saved. The saved file is then reopened
 * through the factory, as a caller holding only the file would, and its key signs the document.
 * The signature is read back and verified against the certificates it carries. The document is
 * then enveloped to the same certificate and decrypted with the reopened key. Each stage prints a
 * line, and a failed content comparison prints CHANGED or DIFFERENT rather than throwing.
 */
package example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CmsEnveloped;
import ua.minevan.DsLib.CmsSigned;
import ua.minevan.DsLib.Pkcs10Request;
import ua.minevan.DsLib.Algorithms.InternationalAlgFactory;
import ua.minevan.DsLib.Certificates.CertstoreCms;
import ua.minevan.DsLib.KeyStores.KeyStore;
import ua.minevan.DsLib.KeyStores.KeyStoreFactory;
import ua.minevan.DsLib.KeyStores.KeyStorePKCS12;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;

/**
 * The library's example: a DSTU 4145 key in a PKCS#12 file with a self-signed certificate, a file
 * signed into CMS and verified, then enveloped to the certificate and decrypted.
 * Arguments: the folder to work in (default: a new temporary one) and the file to sign (default:
 * a short text written there).
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // With no arguments a new temporary folder is used, so each run starts without earlier key
        // or signature files.
        File dir = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("dslib").toFile();
        dir.mkdirs();
        File doc = args.length > 1 ? new File(args[1]) : new File(dir, "document.txt");
        // A document passed in that already exists is signed as it is; only a missing one gets the
        // sample text.
        if (!doc.exists())
            Files.write(doc.toPath(), "Document to sign / Документ для підпису".getBytes(StandardCharsets.UTF_8));
        InternationalAlgFactory algs = new InternationalAlgFactory();

        // 1. A DSTU 4145 key (257-bit standard curve) in a new PKCS#12 store, with a certificate.
        KeyStorePKCS12 store = new KeyStorePKCS12(algs);
        // Slot 0 is given a password first and then logged into with it; key generation must come
        // after the login.
        store.changePassword(0, "", "secret1");
        store.login(0, "secret1");
        PrivateKey key = store.generatePrivateKey(0, "signer", true, "1.2.804.2.1.1.1.1.3.1.1", 257, null);
        Pkcs10Request request = new Pkcs10Request(key);
        request.addSubjectName("CN", "Example signer");
        request.addSubjectName("C", "UA");
        request.addExtensionKu(0x80 | 0x40 | 0x08);   // digitalSignature, nonRepudiation, keyAgreement
        request.addExtensionSubjectKeyId();
        Certificate cert = new Certificate(request.getEncodedAsCert(365));
        // The certificate is bound to the key before the store is encoded, so the saved file
        // carries both and step 2 can find the certificate through the key.
        store.setCertificate(0, key, cert);
        File pfx = new File(dir, "key.pfx");
        Files.write(pfx.toPath(), store.getEncoded(0));
        System.out.println("key file:     " + pfx + " (" + cert.getSubjectName("CN") + ", serial " + cert.getSerialAsText() + ")");

        // 2. Open the key file again, as a user would, and sign the document.
        KeyStore opened = new KeyStoreFactory(algs).openKeyFile(pfx.getPath());
        opened.login(0, "secret1");
        PrivateKey signer = opened.getPrivateKey(0, "signer");
        Certificate signerCert = opened.getCertificate(0, signer);
        byte[] data = Files.readAllBytes(doc.toPath());
        CmsSigned signed = new CmsSigned(true);
        signed.addSigner(signerCert.getEncoded(), signer);
        // The signer's certificate also goes into the message, because step 3 builds its
        // certificate store from the message alone.
        signed.addCertificate(signerCert.getEncoded());
        signed.update(data);
        File p7s = new File(dir, doc.getName() + ".p7s");
        Files.write(p7s.toPath(), signed.getEncoded());
        System.out.println("signed:       " + p7s + " (" + p7s.length() + " bytes)");

        // 3. Verify it.
        CmsSigned check = new CmsSigned(Files.readAllBytes(p7s.toPath()));
        // Verification is set up before verifyAll, with certificates taken only from the parsed
        // message itself.
        check.verifyBegin(algs, new CertstoreCms(check));
        System.out.println("verified:     " + check.verifyAll()
                + ", content " + (Arrays.equals(data, check.getContent()) ? "unchanged" : "CHANGED"));

        // 4. Envelope the document to the certificate, and decrypt it with the key.
        CmsEnveloped envelope = new CmsEnveloped(true);
        envelope.addRecipient(signerCert.getEncoded(), 0);
        envelope.update(data);
        File p7m = new File(dir, doc.getName() + ".p7m");
        Files.write(p7m.toPath(), envelope.getEncoded(algs));
        CmsEnveloped received = new CmsEnveloped(Files.readAllBytes(p7m.toPath()));
        // The recipient is found by the same certificate that was given to addRecipient, and the
        // reopened private key does the decryption.
        byte[] plain = received.decrypt(received.getRecipientIndex(signerCert.getEncoded()), signer, algs);
        System.out.println("enveloped:    " + p7m + " (" + p7m.length() + " bytes)");
        System.out.println("decrypted:    " + (Arrays.equals(data, plain) ? "same as the document" : "DIFFERENT"));
    }
}
