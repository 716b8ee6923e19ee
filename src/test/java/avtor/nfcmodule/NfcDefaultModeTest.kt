/*
 * Tests NFC_Module with a card delivered as a tech-discovered Intent, and holds pcscSequence, the
 * PC/SC round trip that NfcModesTest reuses in other modes. Only CardIsoDep is shadowed here, so
 * the cards are ISO-DEP tags whose APDUs come back with 90 00 added. hostApp makes the device
 * report NFC hardware, the NFC feature and an enabled adapter before NFC_Module is constructed.
 * present then hands the module a tag the way a tap would, and the PCSC_Module calls are expected
 * to reach that tag through the module.
 */
package avtor.nfcmodule

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import avtor.pcscmodule.PCSC_Module
import avtor.pcscmodule.const_.*
import avtor.pcscmodule.struct.*
import avtor.pcscmodule.util.PCSC_Util
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CardIsoDep::class])
class NfcDefaultModeTest {
    private lateinit var activity: Activity
    private lateinit var module: NFC_Module
    private val pcsc = PCSC_Module()

    @Before
    fun hostApp() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true)
        module = NFC_Module(activity)
    }

    /**
     * SetIntentNFC gets the same ACTION_TECH_DISCOVERED Intent with EXTRA_TAG that a tap would
     * deliver, and the tag carries histBytes as its historical bytes.
     */
    private fun present(histBytes: ByteArray) = module.SetIntentNFC(
        Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, CardIsoDep.isoDepTag(histBytes))
    )

    @Test
    fun pcscSequenceOverIsoDepCard() {
        present(PCSC_Util().card338)
        pcscSequence(pcsc)
    }

    @Test
    fun foregroundDispatchTakesTheCard() {
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        // Android takes a tag that has every tech of one inner list; the card has IsoDep and NfcA.
        val cardTechs = listOf(IsoDep::class.java.name, NfcA::class.java.name)
        assertTrue(adapter.techLists.any { cardTechs.containsAll(it.toList()) })
        // IntentFilter.match returns a negative code when nothing matches, so >= 0 means some
        // filter accepts NDEF text/plain.
        assertTrue(adapter.filters.any { it.match(NfcAdapter.ACTION_NDEF_DISCOVERED, "text/plain", null, null, null, "") >= 0 })
    }

    @Test
    fun mistakesTheModuleChecks() {
        present(PCSC_Util().card337)
        // The scope value 7 is expected to be refused with SCARD_E_INVALID_VALUE.
        assertEquals(SCARD_E_INVALID_VALUE, pcsc.SCardEstablishContext(7L, null, null, LPSCARDCONTEXT()))

        // Eight arbitrary historical bytes together with context 0, which was never established,
        // are expected to give SCARD_E_READER_UNAVAILABLE for the same reader name that
        // pcscSequence connects to.
        present(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8))
        assertEquals(SCARD_E_READER_UNAVAILABLE,
            pcsc.SCardConnect(0L, "041A2B3C", SCARD_SHARE_SHARED, SCARD_PROTOCOL_ANY, LPSCARDHANDLE(), LPDWORD()))
    }
}

/** The PC/SC sequence of the default-mode job, through PCSC_Module, over the card held by the module. */
fun pcscSequence(pcsc: PCSC_Module) {
    val ctx = LPSCARDCONTEXT()
    assertEquals(SCARD_S_SUCESS, pcsc.SCardEstablishContext(SCARD_SCOPE_USER, null, null, ctx))

    val readers = ArrayList<String>()
    val len = LPDWORD()
    assertEquals(SCARD_S_SUCESS, pcsc.SCardListReaders(ctx.value, null, readers, len))
    // The one reader is named by the tag ID in upper-case hex, and len 8 equals the length of that
    // name.
    assertEquals(listOf("041A2B3C"), readers)
    assertEquals(8L, len.value)

    val card = LPSCARDHANDLE()
    val proto = LPDWORD()
    assertEquals(SCARD_S_SUCESS,
        pcsc.SCardConnect(ctx.value, readers[0], SCARD_SHARE_SHARED, SCARD_PROTOCOL_ANY, card, proto))
    // Connecting to the ISO-DEP card is expected to report T=1.
    assertEquals(SCARD_PROTOCOL_T1, proto.value)
    assertEquals(SCARD_S_SUCESS, pcsc.SCardBeginTransaction(card.value))

    // Every reply is the APDU plus 90 00, so recvLen must come back as 7 + 2 = 9 here and 5 + 2 =
    // 7 for the read below. The 258 bytes of recv hold either reply.
    val apdu = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x02, 0x3F, 0x00)
    val recv = ByteArray(258)
    val recvLen = LPDWORD()
    assertEquals(SCARD_S_SUCESS,
        pcsc.SCardTransmit(card.value, SCARD_IO_REQUEST(), apdu, apdu.size.toLong(), null, recv, recvLen))
    // recvLen bounds the copy, because the bytes of recv past it are not part of this reply.
    assertArrayEquals(CardIsoDep.answer(apdu), recv.copyOf(recvLen.value!!.toInt()))
    val read = byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x04)
    assertEquals(SCARD_S_SUCESS,
        pcsc.SCardTransmit(card.value, SCARD_IO_REQUEST(), read, read.size.toLong(), null, recv, recvLen))
    assertArrayEquals(CardIsoDep.answer(read), recv.copyOf(recvLen.value!!.toInt()))

    val atr = ByteArray(13)
    val atrLen = LPDWORD()
    assertEquals(SCARD_S_SUCESS, pcsc.SCardGetAttrib(card.value, SCARD_ATTR_ATR_STRING, atr, atrLen))
    // The expected ATR is 4 leading bytes, then card338, then 1 closing byte. For 13 bytes in all,
    // card338 must be 8 bytes long.
    assertArrayEquals(byteArrayOf(0x3B, 0x88.toByte(), 0x80.toByte(), 0x01) + PCSC_Util().card338 + byteArrayOf(0x5F), atr)

    val state = SCARD_READERSTATE(readers[0])
    // With timeout 0 and the one reader state, the card must show as present, and its ATR length
    // must match the 13 bytes read above.
    assertEquals(SCARD_S_SUCESS, pcsc.SCardGetStatusChange(ctx.value, 0, state, 1))
    assertEquals(SCARD_STATE_PRESENT, state.dwEventState)
    assertEquals(13L, state.cbAtr)

    // Teardown runs in the reverse order of setup: the transaction, then the card, then the
    // context.
    assertEquals(SCARD_S_SUCESS, pcsc.SCardEndTransaction(card.value!!, SCARD_LEAVE_CARD))
    assertEquals(SCARD_S_SUCESS, pcsc.SCardDisconnect(card.value, SCARD_LEAVE_CARD))
    assertEquals(SCARD_S_SUCESS, pcsc.SCardReleaseContext(ctx.value))
}
