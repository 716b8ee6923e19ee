package avtor.nfcmodule.util

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.util.Log

import avtor.nfcmodule.const_.TAG_TYPE
import avtor.nfcmodule.const_.TIMEOUT_TRANSACTION
import avtor.pcscmodule.util.PCSC_Util

import java.util.Calendar
import java.util.Date

/**
 * Tag checks and ATR building for NFC tags, on top of PCSC_Util.
 */
class NFC_Util : PCSC_Util() {

    // Supported if ISODEP Support on Tag
    public fun isSupportISODEP(tag: Tag?): Boolean {
        // A null tag, or one whose tech list lacks the exact class name, gives false.
        if (tag != null) {
            val techList = tag.techList
            val isoSupport = techList.contains("android.nfc.tech.IsoDep")
            if (isoSupport) {
                return isoSupport
            }
        }
        return false
    }

    // Supported if NFCA Support on Tag
    public fun isSupportNFCA(tag: Tag?): Boolean {
        if (tag != null) {
            val techList = tag.techList
            val nfcASupport = techList.contains("android.nfc.tech.NfcA")
            if (nfcASupport) {
                return nfcASupport
            }
        }
        return false
    }

    public fun isSupportNFCB(tag: Tag?): Boolean {
        if (tag != null) {
            val techList = tag.techList
            val nfcBSupport = techList.contains("android.nfc.tech.NfcB")
            if (nfcBSupport) {
                return nfcBSupport
            }
        }
        return false
    }

    /**
     * Determine whether the transaction timeout has elapsed since lastTransaction
     * @return Boolean
     */

    public fun isOverTransactionTimeout(lastTransaction: Date): Boolean {

        val cur = Calendar.getInstance().time
        // Both Date values are in milliseconds, so with 1500 a call made exactly 1500 ms after
        // lastTransaction returns true. A lastTransaction in the future gives false.
        return cur.time - lastTransaction.time >= TIMEOUT_TRANSACTION

    }

    /**
     * Returns Tag type
     * @return ISODEP, NFCA, or null if unsupported
     */

    public fun GetTagType(tag: Tag?): TAG_TYPE? {

        // IsoDep is tested first, so a tag offering both IsoDep and NfcA is reported as ISODEP.
        if (IsoDep.get(tag) is IsoDep) {

            return TAG_TYPE.ISODEP

        } else if (NfcA.get(tag) is NfcA) {

            return TAG_TYPE.NFCA

        } else {

            Log.e("Tag type", "Unsupported")

            return null
        }
    }

    /**
     * Builds an ATR from the tag's historical bytes into outAtr
     */

    public fun GetATTR(outAtr: ByteArray, isoDepTag: IsoDep?) {

        // Throws NullPointerException when the tag or its historical bytes are null. Nothing is
        // written to outAtr in that case.
        var histLen = isoDepTag?.historicalBytes?.size

        if (histLen == null) {
            throw NullPointerException()
        }
        val T0 = 0x80 + histLen
        histLen = isoDepTag?.historicalBytes?.size
        if (histLen == null) {
            throw NullPointerException()
        }
        // The output is 4 header bytes, the historical bytes and 1 check byte. For 8 historical
        // bytes that is 13 bytes: indices 4 to 11 and check byte at 12. outAtr must hold at
        // least rLen bytes, or an index exception is thrown.
        val rLen = 5 + histLen

        // ATR header
        outAtr[0] = 0x3b.toByte()
        outAtr[1] = T0.toByte()
        outAtr[2] = 0X80.toByte()
        outAtr[3] = 0x01.toByte()
        for (i in isoDepTag!!.historicalBytes.indices) {
            // historical bytes
            outAtr[i + 4] = isoDepTag.historicalBytes[i]
        }
        // check byte: the XOR of every byte from T0 to the last historical byte
        outAtr[rLen - 1] = outAtr.slice(1 until rLen - 1).fold(0) { tck, b -> tck xor b.toInt() }.toByte()
    }
}
