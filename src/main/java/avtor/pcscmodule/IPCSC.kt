/*
 * Declares the PC/SC-style smart card operations that PCSC_Module forwards to a backing
 * implementation. Every operation except SyncEnv returns a Long status code. Other values are
 * exchanged through the holder objects (LPSCARDCONTEXT, LPSCARDHANDLE, LPDWORD) and the byte
 * arrays passed as arguments.
 */
package avtor.pcscmodule

import avtor.pcscmodule.struct.LPDWORD
import avtor.pcscmodule.struct.LPSCARDCONTEXT
import avtor.pcscmodule.struct.LPSCARDHANDLE
import avtor.pcscmodule.struct.SCARD_IO_REQUEST
import avtor.pcscmodule.struct.SCARD_READERSTATE

import java.io.IOException

interface IPCSC {

    fun SCardEstablishContext(
        dwScope: Long,
        pvReserved1: Long?,
        pvReserved2: Long?,
        phContext: LPSCARDCONTEXT?
    ): Long

    fun SCardGetStatusChange(
        hContext: Long?,
        dwTimeout: Long,
        rgReaderStates: SCARD_READERSTATE,
        cReaders: Long
    ): Long

    fun SCardListReaders(
        hContext: Long?,
        mszGroups: String?,
        mszReaders: ArrayList<String>?,
        pcchReaders: LPDWORD
    ): Long

    /**
     * SCardConnect, SCardBeginTransaction and SCardTransmit are the only three that declare
     * IOException, so Java callers must handle it for these three calls alone.
     */
    @Throws(IOException::class)
    fun SCardConnect(
        hContext: Long?,
        szReader: String,
        dwShareMode: Long,
        dwPreferredProtocols: Long,
        phCard: LPSCARDHANDLE,
        pdwActiveProtocol: LPDWORD
    ): Long

    fun SCardReconnect(
        hCard: Long?,
        dwShareMode: Long,
        dwPreferredProtocols: Long,
        dwInitialization: Long,
        pdwActiveProtocol: LPDWORD
    ): Long

    fun SCardDisconnect(hCard: Long?, dwDisposition: Long): Long

    @Throws(IOException::class)
    fun SCardBeginTransaction(hCard: Long?): Long

    @Throws(IOException::class)
    fun SCardTransmit(
        hCard: Long?,
        pioSendPci: SCARD_IO_REQUEST,
        pbSendBuffer: ByteArray, cbSendLength: Long, pioRecvPci: SCARD_IO_REQUEST?,
        pbRecvBuffer: ByteArray,
        pcbRecvLength: LPDWORD
    ): Long

    /**
     * hCard is a non-null Long here, unlike the nullable handles taken by the other calls.
     */
    fun SCardEndTransaction(hCard: Long, dwDisposition: Long): Long

    fun SCardGetAttrib(hCard: Long?, dwAttrId: Long, pbAttr: ByteArray, pcbAttrLen: LPDWORD): Long

    fun SCardReleaseContext(hContext: Long?): Long

    fun SyncEnv()
}
