package ua.minevan.DsLib;

/**
 * exceptions related to transport operations errors
 *
 */
public class DsTransportException extends DsException {
    /**
     * ctor
     * @param errCode error code
     */
    public DsTransportException(int errCode) {
        // The status is added to 0x70000100, e.g. 4 gives 0x70000104. Values of 0x700 or more
        // reach the TSP range.
        super(DsException.ERR_TRANSPORT_STATUS + errCode);
    }

    /**
     * ctor
     * @param errCode error code
     * @param message error message
     */
    public DsTransportException(int errCode, String message) {
        super(DsException.ERR_TRANSPORT_STATUS + errCode, message);
    }
}
