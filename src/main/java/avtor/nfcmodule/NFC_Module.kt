package avtor.nfcmodule

/**
 * Log tag for this file only.
 */
private val TAG = "NFC_Module"
