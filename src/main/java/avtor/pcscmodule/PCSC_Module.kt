/*
 * Forwards every IPCSC call except SyncEnv to one backing implementation held in the companion
 * field module, and returns that call's status unchanged. Because module lives in the companion,
 * all PCSC_Module instances share it. It must be assigned before any call can reach the backing
 * implementation. While it is null, each method logs an error and returns SCARD_F_COMM_ERROR
 * without touching its output arguments. SyncEnv ignores module and hands the work to a PCSC_Util
 * instance.
 */
package avtor.pcscmodule

import android.util.Log

import avtor.pcscmodule.const_.SCARD_F_COMM_ERROR
import avtor.pcscmodule.struct.LPDWORD
import avtor.pcscmodule.struct.LPSCARDCONTEXT
import avtor.pcscmodule.struct.LPSCARDHANDLE
import avtor.pcscmodule.struct.SCARD_IO_REQUEST
import avtor.pcscmodule.struct.SCARD_READERSTATE
import avtor.pcscmodule.util.PCSC_Util

import java.io.IOException

class PCSC_Module : IPCSC {

    /**
     * Log tag for every message from this class. The null-module messages add a short prefix made
     * from the initials of the method, such as EC for SCardEstablishContext.
     */
    private var TAG: String = "PCSC_Module"

    /**
     * Used only by SyncEnv, for its debug log and the call it forwards.
     */
    private var pcsc_util: PCSC_Util = PCSC_Util()

    /**
     * module is public and mutable, so any code can install or clear the backing implementation.
     * The change applies at once to every instance.
     */
    companion object {
        // backing implementation all calls are delegated to
        var module: IPCSC? = null
    }

    override fun SCardEstablishContext(
        dwScope: Long,
        pvReserved1: Long?,
        pvReserved2: Long?,
        phContext: LPSCARDCONTEXT?
    ): Long {
        return if (module == null) {
            Log.e(TAG, "EC module not initialized!")
            SCARD_F_COMM_ERROR
        } else {
            // The !! is needed because Kotlin cannot smart-cast a mutable companion property after
            // a null check.
            module!!.SCardEstablishContext(dwScope, pvReserved1, pvReserved2, phContext)
        }
    }

    override fun SCardListReaders(
        hContext: Long?,
        mszGroups: String?,
        mszReaders: ArrayList<String>?,
        pcchReaders: LPDWORD
    ): Long {
        return if (module == null) {
            Log.e(TAG, "LR module not initialized!")
            SCARD_F_COMM_ERROR
        } else {
            module!!.SCardListReaders(hContext, mszGroups, mszReaders, pcchReaders)
        }
    }

    /**
     * An IOException from the backing SCardConnect is not caught here and reaches the caller.
     */
    @Throws(IOException::class)
    override fun SCardConnect(
        hContext: Long?,
        szReader: String,
        dwShareMode: Long,
        dwPreferredProtocols: Long,
        phCard: LPSCARDHANDLE,
        pdwActiveProtocol: LPDWORD
    ): Long {
        return if (module == null) {
            Log.e(TAG, "C module not initialized!")
            SCARD_F_COMM_ERROR
        } else {
            module!!.SCardConnect(
                hContext, szReader,
                dwShareMode, dwPreferredProtocols, phCard, pdwActiveProtocol
            )
        }
    }

    @Throws(IOException::class)
    override fun SCardTransmit(
        hCard: Long?,
        pioSendPci: SCARD_IO_REQUEST,
        pbSendBuffer: ByteArray,
        cbSendLength: Long,
        pioRecvPci: SCARD_IO_REQUEST?,
        pbRecvBuffer: ByteArray,
        pcbRecvLength: LPDWORD
    ): Long {
        // With no module, pbRecvBuffer and pcbRecvLength are left as the caller passed them, so
        // the caller must check the returned status before reading the response.
        return if (module == null) {
            Log.e(TAG, "T module not initialized!")
            SCARD_F_COMM_ERROR
        } else {
            module!!.SCardTransmit(
                hCard, pioSendPci, pbSendBuffer, cbSendLength, pioRecvPci, pbRecvBuffer,
                pcbRecvLength
            )
        }
    }

    override fun SCardReleaseContext(hContext: Long?): Long {
        return if (module == null) {
            Log.e(TAG, "RC module not initialized!")
            SCARD_F_COMM_ERROR
        } else {
            module!!.SCardReleaseContext(hContext)
        }
    }

    override fun SCardReconnect(
        hCard: Long?,
        dwShareMode: Long,
        dwPreferredProtocols: Long,
        dwInitialization: Long,
        pdwActiveProtocol: LPDWORD
    ): Long {
        return if (module == null) {
            Log.e(TAG, "R module not initialized!")
            SCARD_F_COMM_ERROR
        } else {
            module!!.SCardReconnect(
                hCard, dwShareMode, dwPreferredProtocols,
                dwInitialization, pdwActiveProtocol
            )
        }
    }

    override fun SCardDisconnect(hCard: Long?, dwDisposition: Long): Long {
        return if (module == null) {
            Log.e(TAG, "D module not initialized!")
            SCARD_F_COMM_ERROR
        } else {
            module!!.SCardDisconnect(hCard, dwDisposition)
        }
    }

    override fun SCardGetStatusChange(
        hContext: Long?,
        dwTimeout: Long,
        rgReaderStates: SCARD_READERSTATE,
        cReaders: Long
    ): Long {
        return if (module == null) {
            Log.e(TAG, "GSC module not initialized!")
            SCARD_F_COMM_ERROR
        } else {
            module!!.SCardGetStatusChange(hContext, dwTimeout, rgReaderStates, cReaders)
        }
    }

    override fun SCardGetAttrib(
        hCard: Long?,
        dwAttrId: Long,
        pbAttr: ByteArray,
        pcbAttrLen: LPDWORD
    ): Long {
        return if (module == null) {
            Log.e(TAG, "GA module not initialized!")
            SCARD_F_COMM_ERROR
        } else {
            module!!.SCardGetAttrib(hCard, dwAttrId, pbAttr, pcbAttrLen)
        }
    }

    @Throws(IOException::class)
    override fun SCardBeginTransaction(hCard: Long?): Long {
        return if (module == null) {
            Log.e(TAG, "BT module not initialized!")
            SCARD_F_COMM_ERROR
        } else {
            module!!.SCardBeginTransaction(hCard)
        }
    }

    /**
     * hCard cannot be null here, because the interface declares it as a non-null Long.
     */
    override fun SCardEndTransaction(hCard: Long, dwDisposition: Long): Long {
        return if (module == null) {
            Log.e(TAG, "ET module not initialized!")
            SCARD_F_COMM_ERROR
        } else {
            module!!.SCardEndTransaction(hCard, dwDisposition)
        }
    }

    /**
     * SyncEnv skips the module check. Any Exception from PCSC_Util.SyncEnv is logged and
     * swallowed, so the method returns normally either way. An exception with no message is logged
     * as the text null.
     */
    override fun SyncEnv() {
        pcsc_util.LogDebug(TAG, "SyncEnv")
        try {
            pcsc_util.SyncEnv()
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
        }
    }
}
