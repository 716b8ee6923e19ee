/*
 * Adapts an Android NFC card to the PC/SC-style calls of IPCSC. The tag's hex id serves as the
 * only reader name, and hash codes of the Tag and of its IsoDep or NfcA object serve as context
 * and card handles. SCardTransmit passes command bytes through transceive. The current tag lives
 * in the companion object, so every instance sees the same card. It arrives through SetIntentNFC
 * or SetTagNFC or, in FOREGROUND and BACKGROUND mode, from RenewTag, which blocks the calling
 * thread until NFC_Handler or NFC_Service yields one. SCardEstablishContext gets or waits for the
 * tag, SCardListReaders gives the name SCardConnect must find in szReader, SCardConnect or
 * SCardBeginTransaction opens the connection, and SCardTransmit uses it.
 */
package avtor.nfcmodule

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.provider.Settings
import android.util.Log

import avtor.nfcmodule.const_.*
import avtor.nfcmodule.util.NFC_Util
import avtor.pcscmodule.IPCSC
import avtor.pcscmodule.PCSC_Module
import avtor.pcscmodule.const_.*
import avtor.pcscmodule.struct.LPDWORD
import avtor.pcscmodule.struct.LPSCARDCONTEXT
import avtor.pcscmodule.struct.LPSCARDHANDLE
import avtor.pcscmodule.struct.SCARD_IO_REQUEST
import avtor.pcscmodule.struct.SCARD_READERSTATE

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CancellationException

import kotlinx.coroutines.runBlocking

private val TAG = "NFC_Module"

/**
 * The no-argument constructor leaves nfcAdapter null and does not set activity. A module built
 * only that way cannot switch to FOREGROUND mode: the `!!` in ChangeAppMode throws and the error
 * is only logged.
 */
class NFC_Module() : IPCSC {
    /**
     * Shared by all instances. A tag set through one module, or cleared by one, is what every
     * other module's SCard calls see next.
     */
    companion object {
        private var activity: Activity? = null

        @Deprecated(message = "NFC_MODULE intent is deprecated, use nfctag")
        private var intent: Intent? = null
        /**
         * The card all SCard calls work on; null means no card. It is set only by SetTagNFC, and
         * only for a tag that supports IsoDep or NfcA. It is cleared when a stale tag is detected,
         * when SCardConnect gets a foreign reader name in FOREGROUND or BACKGROUND mode, and by
         * InterruptCommunication.
         */
        private var nfcTag: Tag? = null

        private var nfc_Util = NFC_Util();
    }

    /**
     * Created in BACKGROUND mode; RenewTag waits on its AwaitIntent for the next tag.
     */
    var av_nfcService: NFC_Service? = null;
    /**
     * Rebuilt on every switch to FOREGROUND mode. Its constructor enables reader mode on the
     * adapter, and RenewTag waits on its AwaitTag.
     */
    private var av_nfcHandler: NFC_Handler? = null;

    private var isoDepTag: IsoDep? = null
    /**
     * A non-null IsoDep gets SCT_Delay as its transceive timeout before it is kept. Null only
     * drops the reference and does not close the connection, so callers close first where that
     * matters.
     */
    private fun setIsoDepTag(value: IsoDep?) {
        if (value != null) {
            isoDepTag = value
            isoDepTag?.timeout = SCT_Delay
        }
        isoDepTag = value
    }


    private var nfcATag: NfcA? = null
    /**
     * Same rule as setIsoDepTag: a non-null NfcA gets SCT_Delay as its timeout, and null drops the
     * reference without closing it.
     */
    private fun setNfcATag(value: NfcA?) {
        if (value != null) {
            nfcATag = value
            nfcATag?.timeout = SCT_Delay
        }
        nfcATag = value
    }

    /**
     * In DEFAULT mode RenewTag does nothing, so a tag can come only from SetIntentNFC or
     * SetTagNFC. No stale-tag timeout applies in SCardEstablishContext in that mode.
     */
    private var appMode = APP_MODE.DEFAULT
    /**
     * Set when a context is released, a transaction ends or RenewTag receives a tag. In FOREGROUND
     * and BACKGROUND mode, a tag older than the transaction timeout counted from here is thrown
     * away and a new one is awaited.
     */
    private var lastTransaction: Date = Date()
    /**
     * Stays null on a device without NFC. DevInfo then reports no support, and no foreground
     * dispatch is enabled.
     */
    private var nfcAdapter: NfcAdapter? = null

    /**
     * Stores the Activity in the shared companion and builds a PendingIntent that relaunches the
     * same Activity class with FLAG_ACTIVITY_SINGLE_TOP. Discovered-tag intents therefore go back
     * to the running Activity, and only SetIntentNFC turns such an intent into nfcTag.
     */
    constructor(_initActivity: Activity) : this() {
        activity = _initActivity;
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            activity,
            0,
            Intent(activity, activity!!.javaClass).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            ),
            0
        )

        nfcAdapter = NfcAdapter.getDefaultAdapter(_initActivity.applicationContext)
        if (nfcAdapter != null) {
            // Dispatch is limited to the intentFilterArray and techList constants, so only tags
            // matching them produce intents for this Activity.
            nfcAdapter!!.enableForegroundDispatch(
                activity,
                pendingIntent,
                intentFilterArray,
                techList,
            )
        }

        // The most recently built Activity-backed module replaces any earlier one as
        // PCSC_Module.module.
        PCSC_Module.module = this;
    }

    /**
     * Returns the tag's hashCode as the context; SCardReleaseContext later compares against that
     * value. For example, a tag whose hashCode is 12345 yields phContext 12345. Releasing with
     * 12345 succeeds, and releasing with 99 gives SCARD_E_INVALID_HANDLE. The tag wait can happen
     * before dwScope is checked, so a bad scope may still block first.
     */
    override fun SCardEstablishContext(
        dwScope: Long,
        pvReserved1: Long?,
        pvReserved2: Long?,
        phContext: LPSCARDCONTEXT?,
    ): Long {
        nfc_Util.LogDebug("SCardEstablishContext", "Try to call")
        try {
            // A tag older than the transaction timeout, counted from lastTransaction, is dropped
            // so that the next step waits for a fresh one.
            if ((appMode == APP_MODE.FOREGROUND || appMode == APP_MODE.BACKGROUND) && nfc_Util.isOverTransactionTimeout(lastTransaction)) {
                nfcTag = null
            }

            // In FOREGROUND or BACKGROUND mode this blocks until a tag arrives. If the wait ends
            // without one, the `!!` in RenewTag throws and the catch below returns
            // SCARD_E_INVALID_PARAMETER.
            if (nfcTag == null)
                RenewTag()

            // All four scopes are handled alike; any other value gives SCARD_E_INVALID_VALUE.
            if (dwScope == SCARD_SCOPE_SYSTEM || dwScope == SCARD_SCOPE_USER || dwScope == SCARD_SCOPE_TERMINAL || dwScope == SCARD_SCOPE_GLOBAL) {
                // A device without NFC gets null here. Reading isEnabled then throws, and the
                // catch returns SCARD_E_INVALID_PARAMETER.
                val nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
                if (!nfcAdapter.isEnabled) {
                    // Only opens the settings screen; the call goes on without waiting for the
                    // user.
                    activity?.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                }

                if (nfcTag != null) {
                    if (phContext != null)
                        phContext.value = nfcTag.hashCode().toLong()
                } else {
                    // A tag obtained by this second wait still ends the call with
                    // SCARD_F_COMM_ERROR. The caller must call SCardEstablishContext again to get
                    // a context for it.
                    RenewTag()
                    Log.e("SCardEstablishContext", "NFC tag not detected.")
                    if (nfcTag == null) return SCARD_E_INVALID_PARAMETER

                    Log.e("SCardEstablishContext", "Invalid")
                    return SCARD_F_COMM_ERROR
                }

                nfc_Util.LogDebug("SCardEstablishContext", "Sucess")
                return SCARD_S_SUCESS
            } else {
                Log.e("SCardEstablishContext", "Err Unknown dwScope")
                return SCARD_E_INVALID_VALUE
            }
        } catch (ex: Exception) {
            Log.e("SCardEstablishContext", ex.message.toString())
            Log.e("SCardEstablishContext", "Err Unexpected Error")
            return SCARD_E_INVALID_PARAMETER
        }
    }

    /**
     * Exposes exactly one reader, named by the hex of the tag id. The name is appended to
     * mszReaders without clearing what the list already holds. pcchReaders receives the character
     * count of that single name.
     */
    override fun SCardListReaders(
        hContext: Long?,
        mszGroups: String?,
        mszReaders: ArrayList<String>?,
        pcchReaders: LPDWORD,
    ): Long {
        nfc_Util.LogDebug("SCardListReaders", "Try to call")
        if (nfcTag != null) {
            if (nfc_Util.isSupportISODEP(nfcTag!!) || nfc_Util.isSupportNFCA(nfcTag!!)) {
                try {
                    // A tag with an empty id has no usable name, so no reader is reported.
                    if (nfcTag!!.id.size >= 1) {
                        val readerName = nfc_Util.bytesToHex(nfcTag!!.id.copyOf())

                        if (readerName != null) {
                            nfc_Util.LogDebug("SCardListReaders Found", readerName);
                            if (mszReaders != null)
                                mszReaders.add(readerName)

                            pcchReaders.value = readerName.length.toLong()
                            nfc_Util.LogDebug("SCardListReaders Lenght", readerName.length.toString());
                            return SCARD_S_SUCESS
                        } else {
                            Log.e("SCardListReaders Err ", "Bad Name, device was lost");
                            return SCARD_E_NO_READERS_AVAILABLE
                        }
                    } else {
                        Log.e("SCardListReaders Err", "Not found reader");
                        return SCARD_E_NO_READERS_AVAILABLE
                    }
                } catch (ex: Exception) {
                    Log.e("SCardListReaders Err ", ex.message.toString());
                    return SCARD_E_NO_READERS_AVAILABLE
                }
            } else {
                // The tag supports neither IsoDep nor NfcA.
                return SCARD_E_NO_READERS_AVAILABLE
            }
        } else {
            Log.e("SCardListReaders Err ", "Empty Intent or Tag Not Supported");
            return SCARD_E_INVALID_HANDLE
        }
    }

    /**
     * hContext, dwShareMode and dwPreferredProtocols are not read. On success the active protocol
     * is always SCARD_PROTOCOL_T1, and phCard is the hashCode of the IsoDep or NfcA object.
     * szReader only has to contain the hex id, so a name with text around the id also matches.
     */
    override fun SCardConnect(
        hContext: Long?,
        szReader: String,
        dwShareMode: Long,
        dwPreferredProtocols: Long,
        phCard: LPSCARDHANDLE,
        pdwActiveProtocol: LPDWORD,
    ): Long {
        nfc_Util.LogDebug("SCardConnect", "Try to call")
        if (nfcTag != null) {
            if (nfc_Util.isSupportISODEP(nfcTag!!)) {
                val isodep = IsoDep.get(nfcTag)
                var histBytes = isodep.historicalBytes
                // Closed right after its historical bytes are read, so the connect below starts
                // from a closed state.
                isodep.close()

                // Only IsoDep cards whose historical bytes pass is337or338 are accepted; any other
                // card gives SCARD_E_READER_UNAVAILABLE.
                if (nfc_Util.is337or338(histBytes)) {
                    setIsoDepTag(isodep)
                    if (!isodep.isConnected) {
                        try {
                            val readerName = nfc_Util.bytesToHex(nfcTag!!.id.copyOf())
                            if (szReader.contains(readerName)) {
                                isodep.connect()
                            } else {
                                // An empty or single-space name closes the object and falls
                                // through to the isConnected check below, which then returns
                                // SCARD_E_UNKNOWN_READER.
                                if (szReader == "" || szReader == " ") {
                                    Log.e("SCardConnect Err", "Empty Name")
                                    isodep.close()
                                } else {
                                    isodep.close()
                                    // A different card's name in FOREGROUND or BACKGROUND mode
                                    // drops the tag, so the next SCardEstablishContext waits for a
                                    // new card. In DEFAULT mode the tag is kept.
                                    when (appMode) {
                                        APP_MODE.FOREGROUND -> {
                                            nfcTag = null
                                        }
                                        APP_MODE.BACKGROUND -> {
                                            nfcTag = null
                                        }
                                        else -> {

                                        }
                                    }
                                    Log.e("SCardConnect Err ", "SCARD_E_NO_SMARTCARD");
                                    return SCARD_E_NO_SMARTCARD
                                }
                            }
                        } catch (ex: Exception) {
                            isodep.close()
                            Log.e("SCardConnect Err ", ex.message.toString());
                            return SCARD_W_UNRESPONSIVE_CARD
                        }
                    }

                    // Also reached when the object was already connected, which skips the name
                    // check entirely.
                    if (isodep.isConnected) {
                        nfc_Util.LogDebug("SCardConnect", "Sucess")
                        pdwActiveProtocol.value = SCARD_PROTOCOL_T1;
                        phCard.value = isodep.hashCode().toLong()
                        return SCARD_S_SUCESS
                    } else {
                        return SCARD_E_UNKNOWN_READER
                    }
                } else {
                    Log.e("SCardConnect", "Not supported card");
                    return SCARD_E_READER_UNAVAILABLE
                }
            } else if (nfc_Util.isSupportNFCA(nfcTag!!)) {
                val nfca: NfcA = NfcA.get(nfcTag!!)
                // NfcA gives no historical bytes here, so the fixed HISTORICAL_BYTES constant is
                // checked instead. The outcome is therefore the same for every NfcA tag.
                val histBytes = HISTORICAL_BYTES
                nfca.close()

                if (nfc_Util.is337or338(histBytes)) {
                    setNfcATag(nfca)

                    if (!nfca.isConnected) {
                        try {
                            val readerName = nfc_Util.bytesToHex(nfcTag!!.id.copyOf())
                            if (szReader.contains(readerName)) {
                                nfca.connect()
                            } else {
                                if (szReader == "" || szReader == " ") {
                                    Log.e("SCardConnect Err", "Empty Name")
                                    nfca.close()
                                } else {
                                    nfca.close()
                                    when (appMode) {
                                        APP_MODE.FOREGROUND -> {
                                            nfcTag = null
                                        }
                                        APP_MODE.BACKGROUND -> {
                                            nfcTag = null
                                        }
                                        else -> {

                                        }
                                    }
                                    Log.e("SCardConnect Err ", "SCARD_E_NO_SMARTCARD");
                                    return SCARD_E_NO_SMARTCARD
                                }
                            }
                        } catch (ex: Exception) {
                            nfca.close()
                            Log.e("SCardConnect Err ", ex.message.toString());
                            return SCARD_W_UNRESPONSIVE_CARD
                        }
                    }

                    if (nfca.isConnected) {
                        nfc_Util.LogDebug("SCardConnect", "Sucess")
                        pdwActiveProtocol.value = SCARD_PROTOCOL_T1;
                        phCard.value = nfca.hashCode().toLong()
                        return SCARD_S_SUCESS
                    } else {
                        return SCARD_E_UNKNOWN_READER
                    }
                } else {
                    Log.e("SCardConnect", "Not supported card");
                    return SCARD_E_READER_UNAVAILABLE
                }
            } else {
                Log.e("SCardConnect Err", "Unsupported Tag");
                return SCARD_E_UNSUPPORTED_FEATURE
            }
        } else {
            Log.e("SCardConnect", "Tag unresponsibe");
            return SCARD_E_INVALID_PARAMETER
        }
    }

    /**
     * cbSendLength, hCard and both PCI structures are not read; the whole pbSendBuffer is sent.
     * pbRecvBuffer must be at least as long as the reply. For example, a 258-byte reply into a
     * 256-byte buffer throws while copying, the general catch turns that into SCARD_F_COMM_ERROR,
     * and pcbRecvLength has already been set to 258.
     */
    override fun SCardTransmit(
        hCard: Long?,
        pioSendPci: SCARD_IO_REQUEST,
        pbSendBuffer: ByteArray,
        cbSendLength: Long,
        pioRecvPci: SCARD_IO_REQUEST?,
        pbRecvBuffer: ByteArray,
        pcbRecvLength: LPDWORD,
    ): Long {
        nfc_Util.LogDebug("SCardTransmit", "Try to call")
        // Used only to log how long the call ran before the tag was lost.
        val lastCommand = Calendar.getInstance().time
        if (nfcTag != null) {
            nfc_Util.LogDebug("SCardTransmit apdu: ", nfc_Util.bytesToHex(pbSendBuffer))

            when (nfc_Util.GetTagType(nfcTag!!)) {
                TAG_TYPE.ISODEP -> {
                    // The held IsoDep is used directly only while it is connected. Otherwise
                    // control drops to the reconnect path below.
                    if (isoDepTag != null && isoDepTag!!.isConnected) {
                        val apduHex = nfc_Util.bytesToHex(pbSendBuffer)

                        // This command is sent over a freshly reconnected tag below
                        if (!apduHex.contains("80423E020500", true)) {
                            // Set again on every command, so the timeout holds even if the
                            // object's timeout was changed elsewhere.
                            isoDepTag?.timeout = SCT_Delay
                            try {
                                val rec_data = isoDepTag?.transceive(pbSendBuffer)
                                if (rec_data != null) {
                                    pcbRecvLength.value = rec_data.size.toLong()
                                    for (i in rec_data.indices) pbRecvBuffer[i] = rec_data[i]

                                    nfc_Util.LogDebug(
                                        "SCardTransmit rec: ",
                                        nfc_Util.bytesToHex(rec_data)
                                    )
                                    return SCARD_S_SUCESS
                                }
                            } catch (ex: TagLostException) {
                                Log.e("isodep timeout", "${isoDepTag?.timeout.toString()}")
                                // On tag loss the held IsoDep is dropped but nfcTag is kept. A
                                // later SCardBeginTransaction or transmit then builds a new IsoDep
                                // from the same tag.
                                setIsoDepTag(null)
                                val timeNowErr = Calendar.getInstance().time
                                Log.e(
                                    "SCardTransmit",
                                    "Execution Time: " + (timeNowErr.time - lastCommand.time)
                                )
                                Log.e("SCardTransmit", " Err: exTagLost.message.toString()");
                                return SCARD_W_REMOVED_CARD
                            } catch (ex: Exception) {
                                isoDepTag?.close()
                                Log.e("SCardTransmit Err: ", ex.message.toString());
                                return SCARD_F_COMM_ERROR
                            }

                            // Reached only when transceive returned null.
                            Log.e("SCardTransmit Err: ", "SCARD_E_NOT_TRANSACTED")
                            return SCARD_E_NOT_TRANSACTED
                        }
                    }

                    // Reconnect path: a new IsoDep from nfcTag is closed, connected and kept, and
                    // the command is sent over it.
                    val isodep = IsoDep.get(nfcTag)
                    val histBytes = isodep.historicalBytes

                    if (nfc_Util.is337or338(histBytes)) {
                        try {
                            isodep.close()
                            isodep.connect()
                            if (isodep.isConnected) {
                                setIsoDepTag(isodep)

                                nfc_Util.LogDebug(
                                    "SCardTransmit apdu: ",
                                    nfc_Util.bytesToHex(pbSendBuffer)
                                )

                                val rec_data = isoDepTag!!.transceive(pbSendBuffer)
                                if (rec_data != null) {
                                    pcbRecvLength.value = rec_data.size.toLong()
                                    for (i in rec_data.indices) pbRecvBuffer[i] = rec_data[i]

                                    nfc_Util.LogDebug(
                                        "SCardTransmit rec: ",
                                        nfc_Util.bytesToHex(rec_data)
                                    )
                                    return SCARD_S_SUCESS
                                }
                            }
                        } catch (ex: TagLostException) {
                            setIsoDepTag(null)
                            val timeNowErr = Calendar.getInstance().time
                            Log.e(
                                "SCardTransmit",
                                " Execution Time: " + (timeNowErr.time - lastCommand.time)
                            )
                            Log.e("SCardTransmit", " Err: ${ex.message}");
                            return SCARD_W_REMOVED_CARD
                        } catch (ex: Exception) {
                            isoDepTag?.close()
                            Log.e("SCardTransmit Err: ", ex.message.toString());
                            return SCARD_F_COMM_ERROR
                        }
                    }

                    Log.e("SCardTransmit Err: ", "SCARD_W_REMOVED_CARD")
                    // Reached when is337or338 rejects the card, when connect leaves it
                    // unconnected, or when the reply is null.
                    return SCARD_W_REMOVED_CARD
                }
                TAG_TYPE.NFCA -> {
                    // The held NfcA serves only as the "connected" gate. Each command goes over a
                    // NfcA fetched again from nfcTag, which is closed and reconnected before
                    // transceive.
                    if (nfcATag != null && nfcATag!!.isConnected) {
                        try {
                            val nfca: NfcA = NfcA.get(nfcTag!!)
                            nfc_Util.LogDebug(
                                "SCardTransmit max transceiveLength ",
                                nfca.maxTransceiveLength.toString()
                            )
                            nfca.close()
                            nfca.connect()
                            val rec_data = nfca.transceive(pbSendBuffer)
                            if (rec_data != null) {
                                pcbRecvLength.value = rec_data.size.toLong()
                                for (i in rec_data.indices) pbRecvBuffer[i] = rec_data[i]

                                nfc_Util.LogDebug(
                                    "SCardTransmit rec: ",
                                    nfc_Util.bytesToHex(rec_data)
                                )
                                return SCARD_S_SUCESS
                            }
                        } catch (ex: TagLostException) {
                            setNfcATag(null)
                            val timeNowErr = Calendar.getInstance().time
                            Log.e(
                                "SCardTransmit",
                                "Execution Time: " + (timeNowErr.time - lastCommand.time)
                            )
                            Log.e("SCardTransmit", "Err: exTagLost.message.toString()");
                            return SCARD_W_REMOVED_CARD
                        } catch (ex: Exception) {
                            nfcATag?.close()
                            Log.e("SCardTransmit Err: ", ex.message.toString());
                            return SCARD_F_COMM_ERROR
                        }

                        Log.e("SCardTransmit Err: ", "SCARD_E_NOT_TRANSACTED")
                        return SCARD_E_NOT_TRANSACTED
                    } else {
                        // Unlike the IsoDep branch, there is no reconnect here; SCardConnect or
                        // SCardBeginTransaction must have connected the NfcA first.
                        Log.e("SCardTransmit Err", "Unexpected Error")
                        return SCARD_F_COMM_ERROR
                    }
                }
                else -> {
                    Log.e("SCardTransmit Err", "Unsupported Tag");
                    return SCARD_F_COMM_ERROR
                }
            }
        } else {
            Log.e("SCardTransmit Err: ", "SCARD_E_INVALID_HANDLE")
            return SCARD_E_INVALID_HANDLE
        }
    }

    /**
     * Stamps lastTransaction even when it returns an error, so the stale-tag timeout restarts from
     * this call. No connection is closed. A null context or a missing tag counts as success.
     */
    override fun SCardReleaseContext(hContext: Long?): Long {
        nfc_Util.LogDebug("SCardReleaseContext", "Try to call")
        lastTransaction = Calendar.getInstance().time
        if (nfcTag != null && hContext != null) {
            if (nfcTag.hashCode().toLong() != hContext) {
                Log.e("SCardReleaseContext", "Context is corrupt, need renew context");
                return SCARD_E_INVALID_HANDLE
            }
            nfc_Util.LogDebug("SCardReleaseContext", "Sucess");
            return SCARD_S_SUCESS
        } else {
            nfc_Util.LogDebug("SCardReleaseContext", "Sucess");
            return SCARD_S_SUCESS
        }
    }

    /**
     * The active protocol is set to T1 before any check. When a tag is held but no IsoDep or NfcA
     * object is, the call succeeds at once. Otherwise RenewTag runs, which in FOREGROUND or
     * BACKGROUND mode blocks for a new card; its exceptions are not caught here. All four
     * dwInitialization values act the same.
     */
    override fun SCardReconnect(
        hCard: Long?,
        dwShareMode: Long,
        dwPreferredProtocols: Long,
        dwInitialization: Long,
        pdwActiveProtocol: LPDWORD,
    ): Long {
        nfc_Util.LogDebug("SCardReconnect", "Try to call")
        pdwActiveProtocol.value = SCARD_PROTOCOL_T1;
        if (nfcTag != null && isoDepTag == null && nfcATag == null) {
            return SCARD_S_SUCESS
        }

        if (dwPreferredProtocols == SCARD_PROTOCOL_T0 || dwPreferredProtocols == SCARD_PROTOCOL_T1 || dwPreferredProtocols == SCARD_PROTOCOL_ANY) {
            if (dwShareMode == SCARD_SHARE_SHARED || dwShareMode == SCARD_SHARE_EXCLUSIVE) {
                RenewTag()

                if (dwInitialization == SCARD_LEAVE_CARD) return SCARD_S_SUCESS
                else if (dwInitialization == SCARD_RESET_CARD) return SCARD_S_SUCESS
                else if (dwInitialization == SCARD_UNPOWER_CARD) return SCARD_S_SUCESS
                else if (dwInitialization == SCARD_EJECT_CARD) return SCARD_S_SUCESS
                else {
                    Log.e("SCardReconnect Err", "Unknown dwInitialization")
                    return SCARD_E_INVALID_VALUE
                }
            } else {
                Log.e("SCardReconnect Err", "Unknown dwShareMode")
                return SCARD_E_INVALID_VALUE
            }
        } else {
            Log.e("SCardReconnect Err", "Unknown dwPreferredProtocols")
            return SCARD_E_INVALID_VALUE
        }
    }

    /**
     * All four dispositions only close the held connection. The IsoDep or NfcA reference and
     * nfcTag stay, so SCardBeginTransaction or SCardTransmit can reconnect afterwards.
     */
    override fun SCardDisconnect(hCard: Long?, dwDisposition: Long): Long {
        nfc_Util.LogDebug("SCardDisconnect", "Try to call")
        if (nfcTag != null) {
            if (dwDisposition == SCARD_LEAVE_CARD || dwDisposition == SCARD_RESET_CARD || dwDisposition == SCARD_UNPOWER_CARD || dwDisposition == SCARD_EJECT_CARD) {
                when (nfc_Util.GetTagType(nfcTag!!)) {
                    TAG_TYPE.ISODEP -> {
                        if (isoDepTag != null && isoDepTag!!.isConnected) {
                            try {
                                isoDepTag?.close()
                            } catch (ex: java.lang.Exception) {
                                Log.e("SCardDisconnect Err ", ex.message.toString());
                                return SCARD_F_COMM_ERROR
                            }
                        }
                        nfc_Util.LogDebug("SCardDisconnect", "Sucess")
                        return SCARD_S_SUCESS
                    }
                    TAG_TYPE.NFCA -> {
                        if (nfcATag != null && nfcATag!!.isConnected) {
                            try {
                                nfcATag?.close()
                            } catch (ex: java.lang.Exception) {
                                Log.e("SCardDisconnect Err ", ex.message.toString());
                                return SCARD_F_COMM_ERROR
                            }
                        }
                        nfc_Util.LogDebug("SCardDisconnect", "Sucess")
                        return SCARD_S_SUCESS
                    }
                    else -> {
                        Log.e("SCardDisconnect Err", "Unsupported Tag");
                        return SCARD_F_COMM_ERROR
                    }
                }
            } else {
                Log.e("SCardDisconnect Err", "Unknown dwDisposition")
                return SCARD_E_INVALID_VALUE
            }
        } else {
            Log.e("SCardDisconnect", "Tag unresponsibe")
            return SCARD_E_NO_SERVICE
        }
    }

    /**
     * dwTimeout and cReaders are not read, and the call returns at once without waiting for a
     * change. cbAtr is the historical-byte count plus 5; for example, 10 historical bytes give
     * cbAtr 15. GetATTR fills rgbAttr.
     */
    override fun SCardGetStatusChange(
        hContext: Long?,
        dwTimeout: Long,
        rgReaderStates: SCARD_READERSTATE,
        cReaders: Long,
    ): Long {
        nfc_Util.LogDebug("SCardGetStatusChange", "Try to call")
        if (nfcTag != null) {
            try {
                when (nfc_Util.GetTagType(nfcTag!!)) {
                    TAG_TYPE.ISODEP -> {
                        val isodep = IsoDep.get(nfcTag)
                        val histBytes = isodep.historicalBytes
                        rgReaderStates.cbAtr = histBytes.size.toLong() + 5
                        nfc_Util.GetATTR(rgReaderStates.rgbAttr, isodep)
                    }
                    TAG_TYPE.NFCA -> {
                        rgReaderStates.cbAtr = HISTORICAL_BYTES.size.toLong() + 5
                        nfc_Util.GetATTR(rgReaderStates.rgbAttr)
                    }
                    else -> {
                        Log.e("SCardGetStatusChange", "Unsupported Tag");
                        return SCARD_E_READER_UNAVAILABLE
                    }
                }

                rgReaderStates.dwEventState = SCARD_STATE_PRESENT
                if (rgReaderStates.cbAtr == null || !(rgReaderStates.cbAtr!! > 0)) {
                    rgReaderStates.dwEventState = SCARD_STATE_UNPOWERED

                    return SCARD_E_READER_UNAVAILABLE
                }

                rgReaderStates.dwEventState = SCARD_STATE_PRESENT

                return SCARD_S_SUCESS
            } catch (e: Exception) {
                // Any failure while reading the card's bytes reports the reader as unpowered.
                rgReaderStates.dwEventState = SCARD_STATE_UNPOWERED

                return SCARD_E_READER_UNAVAILABLE
            }
        } else {
            // With no tag, pvUserData is cleared as well as the state being set to unpowered.
            rgReaderStates.pvUserData = null
            rgReaderStates.dwEventState = SCARD_STATE_UNPOWERED

            return SCARD_E_READER_UNAVAILABLE
        }
    }

    /**
     * Only SCARD_ATTR_ATR_STRING is served. pcbAttrLen receives the size of the whole pbAttr
     * buffer, not the ATR length, so a 36-byte buffer reports 36. The ISODEP branch reads from the
     * held isoDepTag, which SCardConnect or SCardBeginTransaction set. Any other attribute, or a
     * missing tag, ends in SCARD_F_COMM_ERROR below.
     */
    override fun SCardGetAttrib(
        hCard: Long?,
        dwAttrId: Long,
        pbAttr: ByteArray,
        pcbAttrLen: LPDWORD,
    ): Long {
        nfc_Util.LogDebug("SCardGetAttrib", "Try to call")
        if (nfcTag != null) {
            if (dwAttrId == SCARD_ATTR_ATR_STRING) {
                when (nfc_Util.GetTagType(nfcTag!!)) {
                    TAG_TYPE.ISODEP -> {
                        nfc_Util.GetATTR(pbAttr, isoDepTag)

                        pcbAttrLen.value = pbAttr.size.toLong()
                        nfc_Util.LogDebug("Attr Len ", pcbAttrLen.value.toString())
                        return SCARD_S_SUCESS
                    }
                    TAG_TYPE.NFCA -> {
                        nfc_Util.GetATTR(pbAttr)

                        pcbAttrLen.value = pbAttr.size.toLong()
                        return SCARD_S_SUCESS
                    }
                    else -> {
                        Log.e("SCardGetAttrib Err", "Unsupported Tag");
                        return SCARD_E_READER_UNAVAILABLE
                    }
                }
            } else {
                Log.e("SCardGetAttrib Err", "Unknown dwAttrId");
            }
        }

        Log.e("SCardGetAttrib Err", "Unexpected Error");
        return SCARD_F_COMM_ERROR
    }

    /**
     * Replaces the held IsoDep or NfcA with one obtained from nfcTag on every call. It succeeds at
     * once if that object is already connected. Otherwise it closes and connects the object when
     * is337or338 passes, and still returns success without connecting when the check fails. With
     * no tag it returns SCARD_F_COMM_ERROR.
     */
    override fun SCardBeginTransaction(hCard: Long?): Long {
        nfc_Util.LogDebug("SCardBeginTransaction", "Try to call")
        // The stale-tag check runs only while no NfcA object is held. It uses the time of the last
        // release, transaction end or received tag.
        if (nfcATag == null) {
            if (nfc_Util.isOverTransactionTimeout(lastTransaction)) RenewTag()
        }
        if (nfcTag != null) {
            try {
                when (nfc_Util.GetTagType(nfcTag!!)) {
                    TAG_TYPE.ISODEP -> {
                        setIsoDepTag(IsoDep.get(nfcTag))
                        if (isoDepTag!!.isConnected) return SCARD_S_SUCESS

                        val histBytes = isoDepTag?.historicalBytes;
                        if (nfc_Util.is337or338(histBytes)) {
                            if (!isoDepTag!!.isConnected) {
                                isoDepTag?.close()
                                isoDepTag?.connect()
                            }
                        }
                    }
                    TAG_TYPE.NFCA -> {
                        setNfcATag(NfcA.get(nfcTag))
                        if (nfcATag!!.isConnected) return SCARD_S_SUCESS

                        if (nfc_Util.is337or338(HISTORICAL_BYTES)) {
                            if (!nfcATag!!.isConnected) {
                                nfcATag?.close()
                                nfcATag?.connect()
                            }
                        }
                    }
                    else -> {
                        Log.e("SCardBeginTransaction", "Err: Unsupported Tag")
                        return SCARD_E_READER_UNAVAILABLE
                    }
                }
            } catch (e: IllegalStateException) {
                Log.e("SCardBeginTransaction", " Err: ${e.message}");
                isoDepTag?.close()
                setIsoDepTag(null)

                return SCARD_E_READER_UNAVAILABLE
            } catch (e: Exception) {
                Log.e("SCardBeginTransaction", " Err: ${e.message}");
                isoDepTag?.close()
                return SCARD_E_READER_UNAVAILABLE
            }
            return SCARD_S_SUCESS
        }

        return SCARD_F_COMM_ERROR
    }

    /**
     * lastTransaction is stamped before any check, so even a failed call restarts the stale-tag
     * timeout. A card handle is a hash code and can be negative. A negative handle, like zero,
     * gets SCARD_E_INVALID_HANDLE here.
     */
    override fun SCardEndTransaction(hCard: Long, dwDisposition: Long): Long {
        lastTransaction = Calendar.getInstance().time
        nfc_Util.LogDebug("SCardEndTransaction", "Try to call")
        if (nfcTag != null && hCard > 0) {
            if (dwDisposition == SCARD_LEAVE_CARD || dwDisposition == SCARD_RESET_CARD) {
                return SCARD_S_SUCESS
            } else if (dwDisposition == SCARD_UNPOWER_CARD || dwDisposition == SCARD_EJECT_CARD) {
                Log.e("SCardEndTransaction", "Card Ejected");
                return SCARD_E_READER_UNAVAILABLE
            } else {
                Log.e("SCardEndTransaction", "Unknown dwDisposition")
                return SCARD_F_COMM_ERROR
            }
        } else {
            return SCARD_E_INVALID_HANDLE
        }
    }

    /**
     * Failures from nfc_Util.SyncEnv are logged and not passed to the caller.
     */
    override fun SyncEnv() {
        nfc_Util.LogDebug("NFC_Module", "SyncEnv")
        try {
            nfc_Util.SyncEnv()
        } catch (ex: Exception) {
            Log.e("NFC_Module", ex.message.toString());
        }
    }

    /**
     * Intents with any other action are ignored. An NFC intent without EXTRA_TAG makes the `!!`
     * throw to the caller.
     */
    fun SetIntentNFC(intent: Intent) {
        if (intent.action == NfcAdapter.ACTION_TAG_DISCOVERED || intent.action == NfcAdapter.ACTION_TECH_DISCOVERED || intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED) {
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            SetTagNFC(tag!!);
        }
    }

    /**
     * An unsupported tag leaves the previous nfcTag in place rather than clearing it.
     */
    fun SetTagNFC(tag: Tag) {
        if (!nfc_Util.isSupportISODEP(tag) && !nfc_Util.isSupportNFCA(tag)) {
            Log.e("NFC_Module", "Error Unsupported Tag Type!")
        } else {
            nfcTag = tag;
        }
    }

    /**
     * appMode is changed before the setup below. If setup throws, the new mode stays in effect
     * with its service or handler missing, and RenewTag then throws on the `!!`. Switching to
     * FOREGROUND or DEFAULT stops a running service.
     */
    fun ChangeAppMode(newMode: APP_MODE) {
        appMode = newMode
        Log.i("NFC_Module", "Module activated ${appMode} Mode");
        try {
            when (appMode) {
                APP_MODE.DEFAULT -> {
                    if (av_nfcService != null) av_nfcService?.stopSelf()
                }
                APP_MODE.BACKGROUND -> {
                    av_nfcService = NFC_Service()
                }
                APP_MODE.FOREGROUND -> {
                    av_nfcHandler =
                        NFC_Handler(
                            activity!!,
                            nfcAdapter!!
                        );

                    if (av_nfcService != null) av_nfcService?.stopSelf()
                }
                else -> {
                    Log.e("NFC_Module", "Unsupported App Mode: ${appMode}!");
                }
            }
        } catch (ex: Exception) {
            Log.e("NFC_Module", "ChangeAppMode Error ${ex.message}");
        }
    }

    /**
     * Only logs: whether the device has NFC and whether it is switched on.
     */
    fun DevInfo() {
        nfc_Util.DeviceInfo();
        if (nfcAdapter == null) Log.e("NFC", "Not Support")
        else {
            if (!nfcAdapter!!.isEnabled) Log.i("NFC", "Support, but turned off")
            else Log.i("NFC", "Support, already to use");
        }
    }

    /**
     * runBlocking holds the calling thread until the wait ends. If the wait yields null, because
     * of a timeout, too many attempts or an interrupt, the `!!` throws to the SCard caller and
     * lastTransaction is not updated. Every caller here passes no desiredTag, so any supported tag
     * type is accepted.
     */
    private fun RenewTag(desiredTag: TAG_TYPE? = null) {
        Log.i("NFC_Module", "Hold the card or tag to the device")
        when (appMode) {
            APP_MODE.BACKGROUND -> {
                runBlocking {
                    SetIntentNFC(av_nfcService?.AwaitIntent(desiredTag)!!)
                }
                lastTransaction = Date()
            }
            APP_MODE.FOREGROUND -> {
                runBlocking {
                    SetTagNFC(av_nfcHandler?.AwaitTag(desiredTag)!!)
                }
                lastTransaction = Date()
            }
            else -> {}
        }
    }

    /**
     * Clears the tag, closes and drops the held connections, and closes the channel a pending wait
     * is reading from. In FOREGROUND mode a pending AwaitTag then returns null, and RenewTag
     * throws to its SCard caller. The next AwaitTag replaces the closed channel, so later waits
     * still work.
     */
    fun InterruptCommunication() {
        Log.i("NFC_Module", "Interrupt Communication By User");
        try {
            when (appMode) {
                APP_MODE.FOREGROUND -> {
                    nfcTag = null
                    if (isoDepTag != null) {
                        isoDepTag?.close()
                        setIsoDepTag(null)
                    }
                    if (nfcATag != null) {
                        nfcATag?.close()
                        setNfcATag(null)
                    }
                    av_nfcHandler?.chanel_tagDiscover?.close(CancellationException("Interrupt Communication By User"))
                }
                APP_MODE.BACKGROUND -> {
                    nfcTag = null
                    if (isoDepTag != null) {
                        isoDepTag?.close()
                        setIsoDepTag(null)
                    }
                    if (nfcATag != null) {
                        nfcATag?.close()
                        setNfcATag(null)
                    }
                    NFC_Service.chanel_tagDiscover.close(CancellationException("Interrupt Communication By User"))
                }
                else -> {}
            }
        } catch (ex: Exception) {
            Log.e("NFC_Module", "InterruptCommunication Err ${ex.message}");
        }
    }
}
