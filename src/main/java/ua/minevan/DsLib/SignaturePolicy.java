/*
 * Builds the DER value of a signature policy identifier from a policy OID and an optional CPS URI,
 * both fixed at construction.
 */
package ua.minevan.DsLib;

import ua.minevan.DsLib.Utils.DerEncoder;

/**
 * The value of the signature policy identifier attribute (id-aa-ets-sigPolicyId): the policy OID
 * and, when given, its CPS URI as a qualifier. No policy hash is carried.
 */
public class SignaturePolicy {
    private final String oid;
    private final String cpsUri;

    public SignaturePolicy(String oid, String cpsUri) {
        this.oid = oid;
        this.cpsUri = cpsUri;
    }

    public byte[] getEncoded() {
        DerEncoder e = new DerEncoder();
        e.SeqBegin();
        e.addOid(oid);
        // With cpsUri null the result is just SEQUENCE { oid }. Otherwise a one-element SEQUENCE
        // of qualifiers holds one qualifier SEQUENCE made of the qualifier OID and the URI.
        if (cpsUri != null) {
            e.SeqBegin();
            e.SeqBegin();
            e.addOid("1.2.840.113549.1.9.16.5.1");
            e.addSpecific((byte) 0x16, cpsUri);     // IA5String
            e.SeqEnd();
            e.SeqEnd();
        }
        e.SeqEnd();
        return e.getEncoded();
    }
}
