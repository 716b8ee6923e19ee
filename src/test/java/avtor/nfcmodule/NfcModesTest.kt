/*
 * Runs the PC/SC sequence from NfcDefaultModeTest under the other ways NFC_Module gets a tag:
 * reader mode in the foreground, a background NFC_Service, a tag set directly, and an NFC-A-only
 * tag. It also checks that waits end by timeout, by cancellation or by InterruptCommunication.
 * Calls that wait for a tap run on a worker thread through onceWaiting, which delivers the tag
 * from the test thread once the wait has begun and rethrows any failure from that thread.
 */
package avtor.nfcmodule

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import avtor.nfcmodule.const_.APP_MODE
import avtor.nfcmodule.const_.TAG_TYPE
import avtor.nfcmodule.const_.TIMEOUT_RECEIVE
import avtor.nfcmodule.const_.TIMEOUT_TRANSACTION
import avtor.pcscmodule.PCSC_Module
import avtor.pcscmodule.const_.*
import avtor.pcscmodule.struct.LPDWORD
import avtor.pcscmodule.struct.LPSCARDCONTEXT
import avtor.pcscmodule.util.PCSC_Util
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CardIsoDep::class, CardNfcA::class])
class NfcModesTest {
    private lateinit var activity: Activity
    private lateinit var module: NFC_Module
    private val pcsc = PCSC_Module()
    /**
     * One ISO-DEP tag with the historical bytes of card338, shared by the tests that present a
     * card.
     */
    private val tag = CardIsoDep.isoDepTag(PCSC_Util().card338)

    @Before
    fun hostApp() {
        // The app loads its native module (here the stand-in stubs/pcscmodule.c).
        System.loadLibrary("pcscmodule")
        ShadowNfcAdapter.setNfcHardwareExists(true)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true)
        module = NFC_Module(activity)
        // Both timeouts are global variables, so they are reset before every test; otherwise
        // values changed by one test would carry into the next.
        TIMEOUT_RECEIVE = 3000
        TIMEOUT_TRANSACTION = 0 // a held tag is always stale: each context waits for a new one
    }

    /** Runs [calls] on another thread and, once they wait for a tag, does [act] once here (one tap). */
    private fun <T> onceWaiting(act: () -> Unit, calls: () -> T): T {
        // The baseline is counted before the worker starts, so waits logged earlier in the same
        // test cannot end the loop below early.
        val waits = ShadowLog.getLogs().count { it.msg.endsWith("Discovered new NFC Tag.") }
        val result = FutureTask(calls).also { Thread(it).start() }
        // Polls every 10 ms until a new wait is logged or the calls finish; if they finish first,
        // act still runs once afterwards.
        while (!result.isDone && ShadowLog.getLogs().count { it.msg.endsWith("Discovered new NFC Tag.") } == waits)
            Thread.sleep(10)
        act()
        try {
            return result.get()
        } catch (e: ExecutionException) {
            // Unwraps the worker's failure so that an assertion error inside calls fails the test
            // as itself.
            throw e.cause!!
        }
    }

    /**
     * Each call uses a fresh context holder, and only the return code is checked.
     */
    private fun establish() = pcsc.SCardEstablishContext(SCARD_SCOPE_USER, null, null, LPSCARDCONTEXT())

    @Test
    fun foregroundReaderModeWaitsForTag() {
        module.ChangeAppMode(APP_MODE.FOREGROUND)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        assertTrue(adapter.isInReaderMode)
        TIMEOUT_RECEIVE = 200
        // No tap comes, so the 200 ms receive timeout ends the wait and context setup fails with
        // SCARD_E_INVALID_PARAMETER.
        assertEquals(SCARD_E_INVALID_PARAMETER, establish())

        TIMEOUT_RECEIVE = 3000
        TIMEOUT_TRANSACTION = 1000 // the tap comes later than this after the module was made
        Thread.sleep(TIMEOUT_TRANSACTION)
        // The tag is dispatched through the adapter only after pcscSequence has started waiting on
        // the worker thread.
        onceWaiting({ adapter.dispatchTagDiscovered(tag) }) { pcscSequence(pcsc) }
    }

    @Test
    fun foregroundWaitEndsWithItsCaller() {
        val handler = NFC_Handler(activity, NfcAdapter.getDefaultAdapter(activity))
        val start = System.currentTimeMillis()
        // withTimeoutOrNull cancels AwaitTag after 200 ms and yields null. The time check, under
        // 3000 / 2 = 1500 ms, shows that the cancellation ended the wait and not TIMEOUT_RECEIVE.
        assertNull(runBlocking { withTimeoutOrNull(200) { handler.AwaitTag() } })
        assertTrue(System.currentTimeMillis() - start < TIMEOUT_RECEIVE / 2)
    }

    @Test
    fun waitForIsoDepSkipsOtherTag() {
        TIMEOUT_RECEIVE = 500
        val nfcV = Tag.createMockTag(CardIsoDep.CARD_ID, intArrayOf(5), arrayOf(Bundle()), 0L) // NFC-V only
        module.ChangeAppMode(APP_MODE.BACKGROUND)
        val service = Robolectric.buildService(NFC_Service::class.java,
            Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, nfcV)).create()
        // The NFC-V tag reaches AwaitIntent through startCommand while it waits for ISO-DEP, and
        // the result must be null. The !! fails the test with a NullPointerException if BACKGROUND
        // mode left av_nfcService null.
        assertNull(onceWaiting({ service.startCommand(0, 1) }) { runBlocking { module.av_nfcService!!.AwaitIntent(TAG_TYPE.ISODEP) } })

        val handler = NFC_Handler(activity, NfcAdapter.getDefaultAdapter(activity))
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        // The same wait in the foreground, with the NFC-V tag dispatched through the adapter to
        // the handler's wait.
        assertNull(onceWaiting({ adapter.dispatchTagDiscovered(nfcV) }) { runBlocking { handler.AwaitTag(TAG_TYPE.ISODEP) } })
    }

    @Test
    fun backgroundServiceGetsTagIntent() {
        // The test requires target SDK 30 for the service start below.
        assertEquals(30, activity.applicationInfo.targetSdkVersion)
        module.ChangeAppMode(APP_MODE.BACKGROUND)
        activity.startService(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setClass(activity, NFC_Service::class.java)
            .putExtra(NfcAdapter.EXTRA_TAG, tag))
        val started = shadowOf(activity).nextStartedService
        // resolveService returns null when no service declared by the package matches, so this
        // checks that the recorded Intent reaches NFC_Service.
        assertNotNull(activity.packageManager.resolveService(started, 0))
        val service = Robolectric.buildService(NFC_Service::class.java, started).create()

        TIMEOUT_TRANSACTION = 1000
        // Sleeping the full 1000 ms puts the tap later than TIMEOUT_TRANSACTION after the module
        // was made.
        Thread.sleep(TIMEOUT_TRANSACTION)
        // startCommand hands the recorded tag Intent to the service only once pcscSequence is
        // waiting.
        onceWaiting({ service.startCommand(0, 1) }) { pcscSequence(pcsc) }
    }

    @Test
    fun nfcATagWithoutIsoDep() {
        // The tag is set directly, with no tap, and carries NFC-A only, so CardNfcA serves every
        // APDU. The whole sequence, ATR check included, is expected to pass unchanged.
        module.SetTagNFC(CardNfcA.tag())
        pcscSequence(pcsc)
    }

    @Test
    fun interruptDevInfoAndDefaultMode() {
        module.ChangeAppMode(APP_MODE.FOREGROUND)
        TIMEOUT_RECEIVE = 10000
        val start = System.currentTimeMillis()
        // establish would wait up to 10000 ms for a tap. InterruptCommunication from the test
        // thread must end it with SCARD_E_INVALID_PARAMETER in under 10000 / 2 = 5000 ms.
        assertEquals(SCARD_E_INVALID_PARAMETER, onceWaiting({ module.InterruptCommunication() }) { establish() })
        assertTrue(System.currentTimeMillis() - start < TIMEOUT_RECEIVE / 2)
        module.SetTagNFC(tag)
        module.InterruptCommunication()
        // After the interrupt, listing readers with a null context is refused with
        // SCARD_E_INVALID_HANDLE.
        assertEquals(SCARD_E_INVALID_HANDLE, pcsc.SCardListReaders(null, null, null, LPDWORD()))

        // DevInfo is checked only through its log lines under the "NFC" and "Dev Info" tags.
        module.DevInfo()
        assertTrue(ShadowLog.getLogsForTag("NFC").any { it.msg == "Support, already to use" })
        assertTrue(ShadowLog.getLogsForTag("Dev Info").any { it.msg.startsWith("SUPPORTED_ABIS") })

        // DEFAULT keeps the held tag and waits for none.
        module.ChangeAppMode(APP_MODE.DEFAULT)
        module.SetTagNFC(tag)
        assertEquals(SCARD_S_SUCESS, establish())
    }

    @Test
    fun syncEnvReachesNativeModule() {
        // Without the native module both throw UnsatisfiedLinkError, which their catch blocks miss.
        PCSC_Module().SyncEnv()
        // The test passes if neither call throws; it has no other assertion.
        module.SyncEnv()
    }
}
