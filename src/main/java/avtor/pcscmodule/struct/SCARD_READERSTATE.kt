/*
 * Bundles one reader's state as mutable properties seeded from optional constructor arguments.
 * Every field defaults to null except the ATR buffer, which gets a fresh MAX_ATR_SIZE-byte array
 * for each instance.
 */
package avtor.pcscmodule.struct

import avtor.pcscmodule.const_.MAX_ATR_SIZE

class SCARD_READERSTATE(
    szReader: String? = null,
    pvUserData: Long? = null,
    dwCurrentState: Long? = null,
    dwEventState: Long? = null,
    cbAttr: Long? = null,
    rgbAtr: ByteArray = ByteArray(MAX_ATR_SIZE.toInt())
) {
    /**
     * Keeps the caller's array itself rather than a copy, so writes made through either reference
     * show in both.
     */
    var rgbAttr: ByteArray = rgbAtr
    var szReader: String? = szReader
    var pvUserData: Long? = pvUserData
    var dwCurrentState: Long? = dwCurrentState
    var dwEventState: Long? = dwEventState
    var cbAtr: Long? = cbAttr

}
