/*
 * Holds one key slot of a key store: the constructor parses a blob made of a 'QL' header, the
 * encrypted key, a hex key identifier and optional subject text, and getEncoded writes the same
 * layout back. login decrypts the key with a password and caches that password. The key is stored
 * either in a password-based DER format or in a legacy form whose first 8 bytes are a MAC over the
 * rest. logout re-encrypts the key if it changed, then wipes the key material, and pkcs8data
 * exposes the decrypted key for signing. A certificate comes from directories, a CMP server or a
 * caller, and the lookup methods match only bag 0.
 */
package ua.minevan.DsLib.KeyStores;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.ContentEncryptionAlg;
import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.MessageDigestAlg;
import ua.minevan.DsLib.Algorithms.PasswordBasedAlg;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.Certificates.CertstoreDir;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Transport.UriTransport;
import ua.minevan.DsLib.Utils.ArrayUtil;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.PathUtil;
import ua.minevan.DsLib.Utils.Pointer;
import ua.jalnedex.author.cryptolib.Gost28147;

class Zs2Slot {
  /**
   * True when the slot was built from a null blob; such a slot has no key and only remembers a
   * password.
   */
  public boolean empty;
  public String fileName, description;
  /**
   * Every loop over bags runs to this bound, but all other methods serve only bag 0.
   */
  public int bagsLength = 1;
  /**
   * Set when the password changed, so the next getEncoded or logout must re-encrypt decryptedKey
   * with cachedPsw.
   */
  public boolean modified;

  private boolean loggedIn;
  private String cachedPsw;
  private boolean pkcs5format;
  /**
   * Key bytes as stored in the blob; getEncoded replaces them after re-encryption.
   */
  private byte[] encryptedKey;
  /**
   * Plain key after login; in the legacy form its first 8 bytes are the MAC and a DER structure
   * starts at offset 8.
   */
  private byte[] decryptedKey;
  private byte[] pubkey;

  private byte[] kid;
  /**
   * Key identifier as hex text, written back unchanged by getEncoded; kid holds its decoded bytes.
   */
  private byte[] textKid;
  private byte[] textSubj;
  /**
   * Cache of pkcs8data's result, built on first use after login and wiped by logout.
   */
  private byte[] pkcs8key;
  private Certificate externalCert;
  private CryptoAlgorithmFactory algs;

  public Zs2Slot(byte[] blob, String desc, CryptoAlgorithmFactory cryptoprovider) throws DsDataCorruptedException {
    algs = cryptoprovider;
    description = desc;
    loggedIn = false;

    empty = blob == null;
    if (empty)
      return;

    // header: 'Q' 'L', 3-byte little-endian key length, zero byte
    if (blob.length < 10 ||
        blob[0] != 'Q' || blob[1] != 'L' || blob[5] != 0)
      throw new DsDataCorruptedException();

    // The length is three little-endian bytes, so bytes 0x10, 0x02, 0x00 give 16 + 512 = 528.
    int keyLength = (blob[2] & 0xFF) + (blob[3] & 0xFF) * 256 + (blob[4] & 0xFF) * 256 * 256;
    int offset = 6;
    offset += keyLength;
    // The offset now points past the key, so a declared length larger than the blob is rejected
    // before copying.
    if (offset > blob.length)
      throw new DsDataCorruptedException();
    encryptedKey = new byte[keyLength];
    System.arraycopy(blob, 6, encryptedKey, 0, keyLength);

    if (offset + 4 > blob.length)
      throw new DsDataCorruptedException();
    keyLength = (blob[offset] & 0xFF) + (blob[offset + 1] & 0xFF) * 256 + (blob[offset + 2] & 0xFF) * 256 * 256;
    offset += 4;
    offset += keyLength;
    if (offset > blob.length)
      throw new DsDataCorruptedException();

    textKid = new byte[keyLength];
    System.arraycopy(blob, offset - keyLength, textKid, 0, keyLength);

    textSubj = new byte[0];

    // The subject section is optional; a blob that ends after the identifier leaves textSubj
    // empty.
    if (offset + 4 <= blob.length) {
      keyLength = (blob[offset] & 0xFF) + (blob[offset + 1] & 0xFF) * 256 + (blob[offset + 2] & 0xFF) * 256 * 256;
      offset += 4;
      if (offset + keyLength > blob.length)
        throw new DsDataCorruptedException();
      textSubj = new byte[keyLength];
      System.arraycopy(blob, offset, textSubj, 0, keyLength);
    }

    pkcs5format = isPkcs5Format(encryptedKey);

    // decode the hex text of the key identifier
    if (textKid.length > 1) {
      kid = new byte[textKid.length / 2];
      // Two characters make one byte, and an odd last character is ignored. Any character with bit
      // 0x40 gets 9 added before masking, so 'A' (0x41) and 'a' (0x61) both give 0xA and '4' gives
      // 4. The even index fills the high nibble, so "4A" becomes 0x4A.
      for (int i = 0; i < kid.length * 2; i++) {
        byte symbol = textKid[i];
        if ((symbol & 0x40) != 0)
          symbol += 9;
        symbol &= 0x0F;
        symbol <<= 4 - (i & 1) * 4;
        kid[i / 2] |= symbol;
      }
    }
  }

  private Gost28147 getEncryptor(String password) {
    byte[] arr;
    try {
      // The password is turned into bytes as Windows-1251, or in the platform default charset if
      // that charset is missing, so the same password always yields the same key.
      arr = password.getBytes("Windows-1251");
    } catch (UnsupportedEncodingException e) {
      arr = password.getBytes();
    }

    MessageDigestAlg md = algs.getDigestAlg("1.2.804.2.1.1.1.1.2.1", null, null);
    md.update(arr);
    // The password bytes are wiped as soon as they have been hashed.
    ArrayUtil.clear(arr);

    byte[] hbuf = md.getDigest();

    // first 8 bytes of the password hash are the sync vector, the key is the hash iterated further
    arr = new byte[8];
    System.arraycopy(hbuf, 0, arr, 0, 8);
    // Five more rounds of hashing the previous digest turn the hash into the cipher key, separate
    // from the 8-byte sync vector taken from the first digest.
    for (int i = 0; i < 5; i++) {
      md.update(hbuf);
      hbuf = md.getDigest();
    }

    Gost28147 alg = new Gost28147(Gost28147.getVector("400D9F7957C1ACF28ABED466E53B28134A6334ABE5D116CCB" +
        "D00F257799E882F7D11E942A7C3502C04FABB6E98D5863FD2A8E057FC13312FB5746B9E46CD098A"), hbuf, false);
    alg.SetSync(arr);
    return alg;
  }

  private byte[] DerGetBytes(Pointer p, String selector) {
    try {
      return Ddec.DerGetElementBuf(p, selector);
    } catch (DdecException e) {
    }
    return null;
  }

  private byte[] DerGetBytes(byte[] b, String selector) {
    try {
      return Ddec.DerGetElementBuf(b, selector);
    } catch (DdecException e) {
    }
    return null;
  }

  private static boolean isPkcs5Format(byte[] ps8blob) {
    // The blob must open with a SEQUENCE tag and a long-form length of at most three bytes, and
    // its DER size must match the blob length exactly. It must also carry the same scheme OID that
    // getEncoded writes.
    if (ps8blob[0] != '0' || (ps8blob[1] & 0xFC) != 0x80)
      return false;
    if (Ddec.DerGetTotalSize(ps8blob) != ps8blob.length)
      return false;
    String pse_oid = Ddec.TryGetElementOid(ps8blob, "SSD");
    return pse_oid != null && pse_oid.equals("1.2.840.113549.1.5.13");
  }

  public int certByPublic(byte[] publickeyinfo) {
    if (publickeyinfo == null)
      return -1;
    // Only the element at this selector is compared with the certificate's public key; a slot with
    // no certificate never matches.
    byte[] publicinfo = Ddec.TryGetElementBuf(publickeyinfo, "SsG");
    if (externalCert != null) {
      try {
        if (Arrays.equals(publicinfo, externalCert.getPublicKey()))
          return 0;
      } catch (CertificateException e) {
      }
    }
    return -1;
  }

  public String getBagLabel(int bag) {
    return "##" + Integer.toString(bag);
  }

  public Certificate getCert(int bag) {
    if (bag != 0)
      return null;
    return externalCert;
  }

  public void logout() throws DsAlgorithmException, KeyStoreInvalidOperationException {
    // Re-encryption must happen here, before the plain key and cached password are cleared, or the
    // password change would be lost.
    if (modified)
      getEncoded();
    if (decryptedKey != null)
      ArrayUtil.clear(decryptedKey);
    if (pkcs8key != null)
      ArrayUtil.clear(pkcs8key);
    pkcs8key = null;
    cachedPsw = null;
    loggedIn = false;
  }

  public boolean changePassword(String old, String newPsw) throws DsAlgorithmException, KeyStoreException {
    // When logged in, the new password is only cached; the key is re-encrypted later by getEncoded
    // or logout. An empty slot has no key to re-encrypt, so modified stays false.
    if (loggedIn) {
      if (!old.equals(cachedPsw))
        return false;
      cachedPsw = newPsw;
      modified = !empty;
    } else if (empty) {
      // An empty slot just records the password; a later login on it succeeds only with that exact
      // string.
      cachedPsw = newPsw;
    } else {
      // Not logged in: the old password must decrypt the key, and the logout then re-encrypts the
      // key under the new one and wipes it again.
      if (!login(old))
        return false;

      cachedPsw = newPsw;
      modified = true;
      logout();
    }
    return true;
  }

  public int findExternalCertificates(String certLocations) {
    if (certLocations != null && certLocations.length() > 0) {
      for (String locationRef : certLocations.split(";")) {
        String certLocation = locationRef;
        // A leading '*' makes the rest of the entry relative to the directory of fileName; without
        // a file name the entry is skipped.
        if (locationRef.startsWith("*")) {
          certLocation = fileName == null ? null : PathUtil.getDirectoryName(fileName) + locationRef.substring(1);
        }

        if (certLocation == null || certLocation.length() <= 0)
          continue;

        byte[] certdata = new CertstoreDir(certLocation).findCertificate(1, kid);

        if (certdata != null) {
          try {
            Certificate cert = new Certificate(certdata);
            // A certificate already found is replaced only if it is self-signed, so a CA-issued
            // one is kept when several locations match.
            if (externalCert == null || externalCert.isSelfSigned())
              externalCert = cert;
          } catch (CertificateException e) {
          }
        }
      }
    }
    return externalCert != null ? 1 : 0;
  }

  public int findExternalCertificatesCMP(UriTransport transport, String certLocations) {
    if (certLocations != null && certLocations.length() > 0) {
      for (String certLocation : certLocations.split(";")) {
        if (certLocation == null || certLocation.length() <= 0)
          continue;

        CertificateFinder store = null;
        try {
          // A failed request leaves store null, and the loop goes on to the next location.
          store = DatSlot.RequestCmpServer(transport, certLocation, kid, null, 0);
        } catch (IOException e) {
        }

        boolean found = false;

        if (store != null) {
          for (int i = 0; i < bagsLength; i++) {
            try {
              byte[] certdata = store.findCertificate(1, kid);

              if (certdata != null) {
                Certificate cert = new Certificate(certdata);
                if (externalCert == null || externalCert.isSelfSigned())
                  externalCert = cert;
                found = true;
              }

            } catch (CertificateException e) {
            }
          }
        }

        // The search stops at the first location that supplies a certificate.
        if (found && externalCert != null)
          break;
      }
    }
    return externalCert != null ? 1 : 0;
  }

  public byte[] getEncoded() throws DsAlgorithmException, KeyStoreInvalidOperationException {
    if (modified) {
      if (!loggedIn)
        throw new KeyStoreInvalidOperationException("not logged in", null);

      if (pkcs5format) {
        DerEncoder asnEnc = new DerEncoder();

        // A fresh random 16-byte salt is used on every re-encryption, with 1000 iterations.
        byte[] salt = new byte[16];
        algs.generateRandom(salt);
        PasswordBasedAlg pbe = algs.getPasswordBasedAlg(cachedPsw,
            "1.2.840.113549.1.5.13", salt, 1000, "1.2.804.2.1.1.1.1.1.2", "1.2.804.2.1.1.1.1.1.1.3");

        asnEnc.SeqBegin();
        {
          asnEnc.SeqBegin();
          asnEnc.addOid(pbe.getOid());
          asnEnc.addDerParams(pbe.getParams());
          asnEnc.SeqEnd();

          ContentEncryptionAlg enc = pbe.getEncryptor();
          if (enc == null)
            throw new DsAlgorithmException();

          // The buffer allows 64 bytes of growth for padding and is then cut to the length
          // actually produced.
          byte[] cipherbuf = new byte[64 + decryptedKey.length];
          int outlen = enc.encryptFinal(decryptedKey, 0, decryptedKey.length, cipherbuf, 0);
          cipherbuf = ArrayUtil.resizeOf(cipherbuf, outlen);
          asnEnc.addOctets(cipherbuf);
        }
        asnEnc.SeqEnd();
        encryptedKey = asnEnc.getEncoded();

      } else {
        // Legacy form: a MAC over bytes 8 onward is written into the first 8 bytes, then the whole
        // buffer is encrypted. A new encryptor is taken for that step because ClearSync removed
        // the sync vector that the encryption needs.
        encryptedKey = decryptedKey.clone();
        Gost28147 alg = getEncryptor(cachedPsw);
        alg.ClearSync();
        alg.MAC(encryptedKey, 8, encryptedKey.length - 8);
        alg.GetMAC8(encryptedKey, 0);
        alg = getEncryptor(cachedPsw);
        alg.M3Enc(encryptedKey, 0, encryptedKey.length);
      }
      modified = false;
    }

    if (encryptedKey == null)
      throw new KeyStoreInvalidOperationException("empty slot", null);

    // Size example: a 100-byte key, an 8-byte identifier and an empty subject give 6 + 100 + 4 + 8
    // + 4 + 0 = 122 bytes. The subject section is always written, even when empty.
    byte[] ans = new byte[6 + encryptedKey.length +
        4 + textKid.length +
        4 + textSubj.length];

    int offset = 0;

    ans[offset++] = 'Q';
    ans[offset++] = 'L';
    ans[offset++] = (byte) (encryptedKey.length >> 0);
    ans[offset++] = (byte) (encryptedKey.length >> 8);

    ans[offset++] = 0;
    ans[offset++] = 0;
    System.arraycopy(encryptedKey, 0, ans, offset, encryptedKey.length);
    offset += encryptedKey.length;

    ans[offset++] = (byte) (textKid.length >> 0);
    ans[offset++] = (byte) (textKid.length >> 8);
    ans[offset++] = 0;
    ans[offset++] = 0;
    System.arraycopy(textKid, 0, ans, offset, textKid.length);
    offset += textKid.length;

    ans[offset++] = (byte) (textSubj.length >> 0);
    ans[offset++] = (byte) (textSubj.length >> 8);
    ans[offset++] = 0;
    ans[offset++] = 0;
    System.arraycopy(textSubj, 0, ans, offset, textSubj.length);
    offset += textSubj.length;

    return ans;
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  public int keyByCertId(byte[] certid) {

    if (certid == null || certid.length < 3)
      return -1;

    // A leading '0' (SEQUENCE tag) means a structured identifier, which only the attached
    // certificate can match.
    if (certid[0] == '0') {
      if (externalCert != null && externalCert.isMyIdentifier(certid))
        return 0;
      return -1;
    }

    if (certid[0] != 4)
      return -1;

    // An OCTET STRING is expected to have a one-byte length: {4, 8, then 8 bytes} leaves an 8-byte
    // identifier to compare with kid.
    byte[] kid = new byte[certid.length - 2];
    System.arraycopy(certid, 2, kid, 0, kid.length);
    return keyByKeyIdentifier(kid);
  }

  public int keyByKeyIdentifier(byte[] keyIdentifier) {
    if (Arrays.equals(kid, keyIdentifier))
      return 0;
    return -1;
  }

  public int keyByLabel(String label) {
    for (int bag = 0; bag < bagsLength; bag++) {
      if (label.equals(getBagLabel(bag)))
        return bag;
    }
    return -1;
  }

  public int keyByPublic(byte[] publickeyinfo) {
    byte[] publicinfo = Ddec.TryGetElementBuf(publickeyinfo, "SsG");
    // The public key is derived once from the private key, and only while logged in. It stays
    // cached after logout, so later lookups work without a password.
    if (pubkey == null && loggedIn) {
      PrivateKey key = algs.getSignerAlg(pkcs8data(0), null, 0, null);
      if (key != null) {
        try {
          pubkey = Ddec.TryGetElementBuf(key.getPublicKeyInfo(), "SsG");
        } catch (DsException e) {
        }
        key.cleanup();
      }
    }

    if (Arrays.equals(publicinfo, pubkey))
      return 0;
    return -1;
  }

  public byte[] keyIdByLabel(String label) {
    for (int bag = 0; bag < bagsLength; bag++) {
      if (label.equals(getBagLabel(bag)))
        return kid;
    }
    return null;
  }

  public boolean login(String password) throws KeyStoreException, DsAlgorithmException {
    // A second login must follow a logout; it throws instead of replacing the cached password.
    if (loggedIn)
      throw new KeyStoreException("already loggedIn", null);
    if (empty) {
      if (cachedPsw == null || !cachedPsw.equals(password))
        return false;
    } else {
      if (pkcs5format) {
        String pse_enc_oid = Ddec.TryGetElementOid(encryptedKey, "SSD");
        byte[] pse_params = DerGetBytes(encryptedKey, "SSds");
        PasswordBasedAlg pbe = algs.getPasswordBasedAlg(password, pse_enc_oid, pse_params);

        ContentEncryptionAlg crypt = pbe.getEncryptor();
        if (crypt == null)
          throw new DsAlgorithmException();

        byte[] ciphertext = DerGetBytes(encryptedKey, "SsQ");
        int declen;
        try {
          declen = crypt.decryptFinal(ciphertext, 0, ciphertext.length);
        } catch (IllegalArgumentException e) {
          // Padding failure means the password was wrong, so login returns false rather than
          // throwing.
          return false; // bad padding: a wrong password
        }
        // The plaintext is the first declen bytes of the buffer that decryptFinal worked on.
        decryptedKey = ArrayUtil.resizeOf(ciphertext, declen);
        // A wrong password that happens to pad correctly is still rejected unless the result is
        // DER spanning the whole buffer and contains the expected inner element.
        if (decryptedKey[0] != '0' || Ddec.DerGetTotalSize(decryptedKey) != decryptedKey.length)
          return false;

        if (DerGetBytes(decryptedKey, "SiSdx") == null)
          return false;
      } else {
        Gost28147 alg = getEncryptor(password);
        decryptedKey = encryptedKey.clone();
        // ClearSync after decryption lets the MAC be computed from a cleared sync state, the same
        // way getEncoded computed it.
        alg.M3Dec(decryptedKey, 0, decryptedKey.length);
        alg.ClearSync();

        alg.MAC(decryptedKey, 8, decryptedKey.length - 8);
        if (!alg.CheckMAC8(decryptedKey, 0))
          return false;

        if (decryptedKey[8] != '0' ||
            Ddec.DerGetTotalSize(new Pointer(decryptedKey, 8)) != decryptedKey.length - 8)
          return false;
      }
    }

    // The password is cached only after a successful check, for re-encryption in getEncoded.
    cachedPsw = password;
    loggedIn = true;
    return true;
  }

  public byte[] pkcs8data(int bag) {
    if (bag != 0 || !loggedIn)
      return null;

    if (pkcs8key == null) {
      if (pkcs5format) {
        // The password-based format already holds the key as PKCS#8 bytes, so a copy is returned.
        pkcs8key = decryptedKey.clone();
      } else {
        DerEncoder asnEnc = new DerEncoder();

        // The legacy structure is repacked as SEQUENCE { INTEGER 0, algorithm identifier, octets
        // passed through addOctetsReverse }.
        byte[] algId = DerGetBytes(new Pointer(decryptedKey, 8), "Sis");
        byte[] ps8octets = DerGetBytes(new Pointer(decryptedKey, 8), "SisQI");

        asnEnc.SeqBegin();
        asnEnc.addInteger(0);
        asnEnc.addObject(algId);
        asnEnc.addOctetsReverse(ps8octets);
        asnEnc.SeqEnd();
        pkcs8key = asnEnc.getEncoded();
      }
    }
    return pkcs8key;
  }

  public boolean trySuitableCertificate(int bag, Certificate cert) {
    // A certificate is accepted only for bag 0, and only when none is attached yet or the attached
    // one is self-signed.
    if (bag != 0 || externalCert != null && !externalCert.isSelfSigned())
      return false;
    externalCert = cert;
    return true;
  }

}
