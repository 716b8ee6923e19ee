package ua.minevan.DsLib;

/**
 * TSP operation failed exception
 *
 */
public class DsTspException extends DsException {

    /**
     * ctor
     * @param errCode TSP status error code
     */
    public DsTspException(int errCode)  {
        // The TSP status is added to 0x70000800, e.g. 2 gives 0x70000802.
        super(DsException.ERR_TSP_STATUS + errCode);	}

    /**
     * ctor
     * @param errCode TSP status error code
     * @param message TSP status error message
     */
    public DsTspException(int errCode, String message)  {
        super(DsException.ERR_TSP_STATUS + errCode, message);
    }
}
