/*
 * Checks EccX962's named-curve setup and ECDSA verification against BouncyCastle. For each curve,
 * the curve is chosen by its DER-encoded OID, its base point must pass VerifyPublicKey, and a
 * signature made by BouncyCastle must verify with Check. The same signature must then fail once
 * the digest is changed.
 */
package ua.jalnedex.author.cryptolib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

/** The 13 named curves, chosen by their encoded OIDs as the key and certificate readers pass them. */
public class EccX962Test {
	private static final String[] CURVES = { "secp160r2", "secp192r1", "brainpoolP192r1", "secp224r1",
			"brainpoolP224r1", "secp256r1", "brainpoolP256r1", "brainpoolP320r1", "secp384r1", "brainpoolP384r1",
			"brainpoolP512r1", "secp521r1", "prime239v1" };

	/** Base point on the curve with order n, and a BouncyCastle ECDSA signature verifies on each. */
	@Test
	public void namedCurvesVerifyBouncyCastleSignatures() throws Exception {
		SecureRandom rnd = new SecureRandom();
		// A 64-byte digest is longer than most of these curve orders; BouncyCastle's signer
		// truncates it, so Check must handle it the same way for the signature to verify.
		byte[] digest = java.security.MessageDigest.getInstance("SHA-512").digest("named curve".getBytes());
		for (String name : CURVES) {
			EccX962 ecc = new EccX962();
			// The OID goes in as its full DER encoding, starting at offset 0.
			assertTrue(name, ecc.SetStdParamsByEncodedOid(ECNamedCurveTable.getOID(name).getEncoded(), 0));
			BigInteger[] p = ecc.GetParams();
			// GetParams positions 4 and 5 are the base point coordinates, which must lie on the
			// curve.
			assertTrue(name, ecc.VerifyPublicKey(new EcPointX962(p[4], p[5])));

			X9ECParameters x9 = ECNamedCurveTable.getByName(name);
			// A random of bitLength − 1 bits plus one lies between 1 and 2^(bitLength−1), which is
			// below n, so the result is a valid private key.
			BigInteger d = new BigInteger(x9.getN().bitLength() - 1, rnd).add(BigInteger.ONE);
			ECDSASigner signer = new ECDSASigner();
			signer.init(true, new ECPrivateKeyParameters(d, new ECDomainParameters(x9)));
			BigInteger[] rs = signer.generateSignature(digest);
			// Check takes r and s as a DER SEQUENCE of two INTEGERs.
			byte[] sig = new DERSequence(new ASN1Integer[] { new ASN1Integer(rs[0]), new ASN1Integer(rs[1]) }).getEncoded();
			ECPoint q = x9.getG().multiply(d).normalize();
			EcPointX962 pub = new EcPointX962(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
			assertTrue(name, ecc.Check(pub, digest, sig));
			// One changed bit in the digest must make the same signature fail.
			digest[0] ^= 1;
			assertFalse(name, ecc.Check(pub, digest, sig));
		}
	}
}
