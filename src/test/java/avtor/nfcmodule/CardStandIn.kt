/*
 * Lets Robolectric tests talk to a card over NFC. CardIsoDep and CardNfcA shadow IsoDep and NfcA,
 * and the tag builders make mock Tags whose tech list decides which shadow serves them. Both
 * shadows reply through CardIsoDep.answer, so an APDU sent over either comes back as itself
 * followed by 90 00, and a test can predict every reply.
 */
package avtor.nfcmodule

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.shadow.api.Shadow

/**
 * Test stand-in for the card (a device) over NFC-A alone, which Robolectric does not shadow:
 * connect and close come from Robolectric's BasicTagTechnology shadow, and every APDU gets the same
 * answer as from CardIsoDep.
 */
@Implements(NfcA::class)
class CardNfcA : ShadowBasicTagTechnology() {
    @Implementation
    protected fun transceive(data: ByteArray): ByteArray = CardIsoDep.answer(data)

    @Implementation
    protected fun setTimeout(timeout: Int) {}

    @Implementation
    protected fun getMaxTransceiveLength(): Int = 253

    companion object {
        /** A tag with NFC-A only. */
        fun tag(): Tag = Tag.createMockTag(CardIsoDep.CARD_ID, intArrayOf(CardIsoDep.TECH_NFC_A), arrayOf(Bundle()), 0L)
    }
}

/**
 * Test stand-in for the card (a device): an ISO-DEP tag that keeps the historical bytes its tag
 * carries (Robolectric's ShadowIsoDep drops them) and answers every APDU with its own bytes
 * followed by the status word 90 00.
 */
@Implements(IsoDep::class)
class CardIsoDep : ShadowIsoDep() {
    @RealObject
    private lateinit var real: IsoDep

    @Implementation
    override fun __constructor__(tag: Tag) {
        // Runs IsoDep's real constructor on the real object, so the state it builds from the tag
        // stays on that object.
        Shadow.invokeConstructor(IsoDep::class.java, real, ClassParameter.from(Tag::class.java, tag))
    }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray = answer(data)

    companion object {
        const val TECH_ISO_DEP = 3
        const val TECH_NFC_A = 1
        val CARD_ID = byteArrayOf(0x04, 0x1A, 0x2B, 0x3C)

        // For example, the 5 bytes 00 B0 00 00 04 come back as those 5 bytes plus 90 00, 7 bytes
        // in all.
        fun answer(apdu: ByteArray) = apdu + byteArrayOf(0x90.toByte(), 0x00)

        /** A tag with ISO-DEP only, carrying the given historical bytes. */
        fun isoDepTag(histBytes: ByteArray): Tag {
            // The historical bytes ride in the only extras Bundle, which matches the single
            // ISO-DEP tech.
            val extras = Bundle().apply { putByteArray("histbytes", histBytes) }
            return Tag.createMockTag(CARD_ID, intArrayOf(TECH_ISO_DEP), arrayOf(extras), 0L)
        }
    }
}
