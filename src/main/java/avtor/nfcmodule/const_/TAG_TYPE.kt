package avtor.nfcmodule.const_

/**
 * Tag type constants for the nfc transaction.
 *
 */

enum class TAG_TYPE {

    /**
     * Default Supported ISODEP Interface
     */

    ISODEP,

    NFCA,

    /**
     * GetTagType never returns NFCB; only isSupportNFCB checks for it.
     */
    NFCB
}
