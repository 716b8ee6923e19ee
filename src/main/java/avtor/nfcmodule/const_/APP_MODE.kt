package avtor.nfcmodule.const_

/**
 * Reordering entries changes their ordinal() and compareTo results.
 */
enum class APP_MODE {

    /**
     * Default Mode
     */
    DEFAULT,

    /**
     * Background Mode for listen NFC
     */
    BACKGROUND,

    /**
     * Foreground Mode for listen NFC
     */
    FOREGROUND
}
