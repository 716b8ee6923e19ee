package ua.minevan.DsLib;

/**
 * object not found exception. Thrown when the CMS object in hand is looking for has not found
 *
 */
public class DsDataNotFoundException extends DsException {

    /**
     * default ctor
     */
    public DsDataNotFoundException() {
        // Every constructor reports ERR_DATA_NOT_FOUND, so callers can tell it apart by
        // getErrorCode.
        super(DsException.ERR_DATA_NOT_FOUND);
    }

    /**
     * ctor. With error message specified
     * @param message error message
     */
    public DsDataNotFoundException(String message) {
        super(DsException.ERR_DATA_NOT_FOUND, message);
    }
}
