package avtor.nfcmodule

import android.app.IntentService
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Message
import android.util.Log

import avtor.nfcmodule.const_.MAX_ATTEMPT_TAGDISCOVERED
import avtor.nfcmodule.const_.TAG_TYPE
import avtor.nfcmodule.const_.TIMEOUT_RECEIVE
import avtor.nfcmodule.util.NFC_Util

import java.util.concurrent.TimeoutException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel

class NFC_Service : IntentService("AVIntentService"), CoroutineScope {

    companion object {
        private lateinit var instance: NFC_Service
        var isRun = false
        var TAG = "NFC_Service"
        private var nfcUtil =
            NFC_Util()

        /**
         * Rendezvous: each send suspends until a receiver takes the message, so nothing is buffered.
         * Shared, so the instance Android starts with an intent hands it to the module's waiting one.
         */
        var chanel_tagDiscover = Channel<Message>(Channel.RENDEZVOUS)

        /**
         * Before any instance exists the lateinit access throws; it is logged.
         */
        fun StopService() {
            try {
                isRun = false
                instance.stopSelf()
            } catch (ex: Exception) {
                Log.e(TAG, "Error - ${ex.message}")
            }
        }
    }

    init {
        instance = this
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job


    private var job: Job = Job()

    override fun onHandleIntent(intent: Intent?) {
        nfcUtil.LogDebug(TAG, "onHandleIntent - ${intent?.action}")

        if (intent != null && (intent.action == NfcAdapter.ACTION_TECH_DISCOVERED || intent.action == NfcAdapter.ACTION_TAG_DISCOVERED || intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            if (tag != null) {
                val msg = Message()
                // ISO-DEP is checked before NFC-A, then NFC-B; if none match, what is -1, which no
                // TAG_TYPE has.
                if (nfcUtil.isSupportISODEP(tag)) msg.what = TAG_TYPE.ISODEP.ordinal
                else
                    if (nfcUtil.isSupportNFCA(tag)) msg.what = TAG_TYPE.NFCA.ordinal
                else
                        if (nfcUtil.isSupportNFCB(tag)) msg.what = TAG_TYPE.NFCB.ordinal
                else msg.what = -1

                msg.obj = intent
                // Sends from a coroutine so onHandleIntent returns without waiting for AwaitIntent
                // to receive.
                launch { sendIntentMessage(chanel_tagDiscover, msg) }
            } else {
                Log.e(TAG, "Not supported NFC Tag")
            }
        }
    }


    private suspend fun sendIntentMessage(channel: SendChannel<Message>, msg: Message) {
        try {
            channel.send(msg)
        } catch (ex: Exception) {
            Log.e("sendTagMessage", "Send is Fail ${ex.message}")
        }

    }

    private suspend fun ReceiveIntent(desiredTag: TAG_TYPE?): Intent? {
        val msgFromChannel = chanel_tagDiscover.receive()
        if (msgFromChannel != null) {
            // A null desiredTag accepts any tag.
            if ((desiredTag == null) || (msgFromChannel.what == desiredTag.ordinal)) {
                return msgFromChannel.obj as Intent
            }
        }
        return null
    }

    suspend fun AwaitIntent(desiredTag: TAG_TYPE? = null): Intent? {
        var intent: Intent? = null
        try {
            // A new channel per wait, so messages sent to the previous channel are never received
            // here; cancelling that channel ends the sends still waiting on it.
            chanel_tagDiscover.cancel()
            chanel_tagDiscover = Channel<Message>(Channel.RENDEZVOUS)
            Log.i(TAG, "AwaitIntent Discovered new NFC Tag.")
            // Suspends without blocking the calling thread, and ends with the caller's cancellation.
            // The timeout bounds all attempts together; its exception is caught below and null is
            // returned.
            withTimeout(TIMEOUT_RECEIVE) {
                // A negative limit means no receive at all.
                if (MAX_ATTEMPT_TAGDISCOVERED >= 0) {
                    // Up to MAX_ATTEMPT_TAGDISCOVERED + 1 receives; tags of another type are
                    // consumed and dropped.
                    for (i in 0..MAX_ATTEMPT_TAGDISCOVERED) {
                        intent = ReceiveIntent(desiredTag)
                        if ((intent != null) || (i == MAX_ATTEMPT_TAGDISCOVERED)) {
                            break
                        }
                    }
                }
                if (intent == null) {
                    Log.e(TAG, "AwaitIntent Tag type ${desiredTag} was not received!")
                }
            }
        } catch (ex: TimeoutException) {
            Log.e(TAG, "AwaitTag ${ex.message}")
        } catch (ex: Exception) {
            Log.e(TAG, "AwaitTag ${ex.message}")
        }

        return intent
    }

}
