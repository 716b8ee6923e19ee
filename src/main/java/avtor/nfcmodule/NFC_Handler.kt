package avtor.nfcmodule

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Message
import android.util.Log

import avtor.nfcmodule.const_.MAX_ATTEMPT_TAGDISCOVERED
import avtor.nfcmodule.const_.TAG_TYPE
import avtor.nfcmodule.const_.TIMEOUT_RECEIVE
import avtor.nfcmodule.const_.nfcFlags
import avtor.nfcmodule.util.NFC_Util

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlin.coroutines.CoroutineContext

/**
 * Enables reader mode on construction and runs its coroutines on the IO dispatcher under its own
 * job.
 */
class NFC_Handler(
    private val act: Activity, private val nfcAdapt: NfcAdapter
) : NfcAdapter.ReaderCallback, CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job
    /**
     * A rendezvous channel, so each send waits until AwaitTag is receiving.
     */
    var chanel_tagDiscover: Channel<Message> = Channel()
    private var TAG = "NFC_Handler"

    private val nfcUtil = NFC_Util()
    /**
     * Must stay above init: callbacks can arrive once reader mode is enabled, and they use job and
     * nfcUtil.
     */
    private val job = Job()

    init {
        nfcAdapt.enableReaderMode(act, this, nfcFlags, null)
    }

    /**     Обработка обнаруженной метки: определяет её тип и
     *     отправляет сообщение с меткой в канал в отдельной сопрограмме
     */
    override fun onTagDiscovered(tag: Tag?) {
        nfcUtil.LogDebug(
            TAG, "onTagDiscovered"
        )

        if (tag != null) {
            // If no type check matches, what is -1, which no TAG_TYPE has.
            val msg = Message()
            if (nfcUtil.isSupportISODEP(tag)) msg.what = TAG_TYPE.ISODEP.ordinal
            else if (nfcUtil.isSupportNFCA(tag)) msg.what = TAG_TYPE.NFCA.ordinal
            else if (nfcUtil.isSupportNFCB(tag)) msg.what = TAG_TYPE.NFCB.ordinal
            else msg.what = -1
            msg.obj = tag
            // Sent from a coroutine so the reader callback does not wait on the rendezvous send.
            launch {
                sendTagMessage(chanel_tagDiscover, msg);
            }
        } else {
            Log.e(TAG, "Bad NFC Tag Discovered!")
        }
    }

    /** Отправка сообщения о новом теге в канал*/
    private suspend fun sendTagMessage(channel: SendChannel<Message>, msg: Message) {
        try {
            channel.send(msg);
        } catch (e: Exception) {
            Log.e("sendTagMessage", "Send is Fail " + e.message)
        }
    }

    /** Ожидание метки с определенным типом nfcType STANDARD.A/B/ISODEP
     * @return Возвращает Tag или null если тип метки не совпал*/
    private suspend fun ReceiveTag(desiredTag: TAG_TYPE?): Tag? {
        val message = chanel_tagDiscover.receive()
        // A null desiredTag accepts a tag of any type.
        return if (message != null && (desiredTag == null || message.what == desiredTag.ordinal)) {
            message.obj as Tag
        } else null
    }

    /**
     *  Ожидание метки нужного типа с ограничением по времени и числу попыток
     * @return Возвращает Tag или null если метка не получена
     */
    suspend fun AwaitTag(desiredTag: TAG_TYPE? = null): Tag? {
        var tg: Tag? = null
        // A fresh channel, so tags sent before this call are never received here; cancelling the
        // old one ends the sends still waiting on it.
        chanel_tagDiscover.cancel()
        chanel_tagDiscover = Channel()
        try {
            Log.i(TAG, "Await Discovered new NFC Tag.")
            // Suspends without blocking the caller's thread, and ends with the caller's cancellation.
            // One timeout covers all attempts together.
            withTimeout(TIMEOUT_RECEIVE) {
                // Runs MAX_ATTEMPT_TAGDISCOVERED + 1 receives, e.g. 2 gives up to 3 tags;
                // a negative value skips receiving and returns null.
                if (MAX_ATTEMPT_TAGDISCOVERED >= 0) for (i in 0..MAX_ATTEMPT_TAGDISCOVERED) {
                    tg = ReceiveTag(desiredTag)
                    if (tg != null) break
                }
                if (tg == null) Log.e(
                    TAG,
                    "AwaitTag Tag type " + desiredTag.toString() + " was not received!"
                )
            }
        } catch (e: TimeoutException) {
            Log.e(TAG, "AwaitTag " + e.message)
        } catch (e: CancellationException) {
            // An expired withTimeout arrives here, since TimeoutCancellationException is a
            // CancellationException.
            Log.e(TAG, "AwaitTag " + e.message)
        } catch (e: Exception) {
            Log.e(TAG, "AwaitTag " + e.message)
        }
        return tg
    }
}
