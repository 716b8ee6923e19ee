package ua.minevan.DsLib;

/**
 * Exception occurred when CMS message is broken, parsing of which was requested
 *
 */
public class DsDataCorruptedException extends DsException {

    /**
     * default ctor
     */
    public DsDataCorruptedException() {
        // Every constructor reports ERR_DATA_CORRUPTED, so callers can tell it apart by
        // getErrorCode.
        super(DsException.ERR_DATA_CORRUPTED);
    }

    /**
     * ctor. With exception message specified
     * @param message error message
     */
    public DsDataCorruptedException(String message) {
        super(DsException.ERR_DATA_CORRUPTED, message);
    }
}
