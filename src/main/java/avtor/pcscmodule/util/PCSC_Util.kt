/*
 * Gathers PC/SC helpers: matching historical bytes against two stored patterns, building a fixed
 * ATR from card338, hex formatting, device logging, LOG_ALLOW-gated debug logging and one native
 * hook. The two pattern arrays are mutable and shared, so reassigning card338 changes what GetATTR
 * writes.
 */
package avtor.pcscmodule.util

import android.os.Build
import android.util.Log

import avtor.pcscmodule.const_.LOG_ALLOW

import java.util.Arrays

open class PCSC_Util {

    var card337 = byteArrayOf(
            0x30, 0x41, 0x56, 0x54,
            0x00, 0x00, 0x00, 0x07)
    var card338 = byteArrayOf(
            0x35, 0x41, 0x56, 0x54,
            0x00, 0x00, 0x00, 0x20)

    /**
     * Compares contents rather than references, so a null input or one of a different length
     * yields false.
     */
    fun is337or338(histBA: ByteArray?): Boolean {

        return if (Arrays.equals(histBA, card337) || Arrays.equals(histBA, card338)) {
            true
        } else {
            false
        }
    }

    /**
     * Java's %02X formats a negative byte as unsigned, so {0x3B, -1} gives "3BFF", and an empty
     * array gives an empty string.
     */
    fun bytesToHex(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (myByte in bytes) {
            sb.append(String.format("%02X", myByte))
        }
        return sb.toString()
    }

    /**
     * Writes through Log.i directly, so LOG_ALLOW does not silence it.
     */
    fun DeviceInfo() {
        Log.i("Dev Info", "-----------------------")
        Log.i("Dev Info", "OS.ARCH: " + System.getProperty("os.arch"))
        Log.i("Dev Info", "SUPPORTED_ABIS: " + Arrays.toString(Build.SUPPORTED_ABIS))
        Log.i(
            "Dev Info", "SUPPORTED_32_BIT_ABIS: " +
                    java.util.Arrays.toString(Build.SUPPORTED_32_BIT_ABIS)
        )
        Log.i(
            "Dev Info", "SUPPORTED_64_BIT_ABIS: " +
                    java.util.Arrays.toString(Build.SUPPORTED_64_BIT_ABIS)
        )
        Log.i("Dev Info", "CPU_ABI: " + Build.CPU_ABI)
        Log.i("Dev Info", "CPU_ABI2: " + Build.CPU_ABI2)
        Log.i("Dev Info", "-----------------------")
    }

    /**
     * outLen is 4 + 1 + 8 = 13, so outAtr needs at least 13 slots or an index exception is thrown;
     * any later bytes stay untouched.
     */
    fun GetATTR(outAtr: ByteArray) {
        val cardName = this.card338
        val headerLength = 4
        val tckLength = 1
        val historicSize = cardName.size
        val outLen = headerLength + tckLength + historicSize

        outAtr[0] = 0x3B.toByte()
        // T0: TD1 follows, and the low nibble counts the historical bytes, so 8 gives 0x88.
        outAtr[1] = (historicSize + 0x80).toByte()
        // TD1 announces only TD2, and TD2 ends the interface bytes and names protocol T=1, which
        // makes the TCK byte mandatory.
        outAtr[2] = 0x80.toByte()
        outAtr[3] = 0x01.toByte()

        for (index in cardName.indices) {
            outAtr[index + headerLength] = cardName[index]
        }

        // TCK: the XOR of every byte from T0 to the last historical byte.
        outAtr[outLen - 1] = outAtr.slice(1 until outLen - 1).fold(0) { tck, b -> tck xor b.toInt() }.toByte()
    }

    fun LogDebug(tag: String, msg: String) {
        if (LOG_ALLOW) {
            Log.d(tag, msg)
        }
    }

    /**
     * Runs native code, resolved at the first call, and throws UnsatisfiedLinkError if no loaded
     * library provides it.
     */
    external fun SyncEnv()

    companion object
}
