package avtor.nfcmodule.const_

import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV

/**
 * Android matches a tag only when it supports every tech named in one inner array, so each tech
 * is an inner array of its own and a tag with any one of the eight matches.
 */
val techList =
    arrayOf<String>(
        NfcA::class.java.name,
        NfcB::class.java.name,
        NfcF::class.java.name,
        NfcV::class.java.name,
        IsoDep::class.java.name,
        MifareClassic::class.java.name,
        MifareUltralight::class.java.name,
        Ndef::class.java.name
    ).map { arrayOf(it) }.toTypedArray()

val ndefF = IntentFilter("android.nfc.action.NDEF_DISCOVERED")

val techF = IntentFilter("android.nfc.action.TECH_DISCOVERED")

val tagF = IntentFilter("android.nfc.action.TAG_DISCOVERED")

var intentFilterArray = arrayOf(
    ndefF.apply { addDataType("*/*") },
    techF.apply { addDataType("*/*") },
    tagF
)

/**
 * Reader mode with only these flags polls NFC-A and NFC-B, so NFC-F and NFC-V tags are not
 * reported.
 */
var nfcFlags =
    NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B

val SCT_Delay =
    500000 // delay to wait tag scan timeout



var HISTORICAL_BYTES: ByteArray = byteArrayOf(
    0x30.toByte(),
    0x41.toByte(),
    0x56.toByte(),
    0x54.toByte(),
    0x00.toByte(),
    0x00.toByte(),
    0x00.toByte(),
    0x07.toByte()
)  // "0AVT...." ascii: 48 65 86 84 0 0 0 7



// RECEIVE_FROM_TAG Timeout
var TIMEOUT_RECEIVE: Long = 10000

// attempts for tag discovery
var MAX_ATTEMPT_TAGDISCOVERED = 3

// TRANSACTION Timeout
var TIMEOUT_TRANSACTION: Long = 1500
