package ua.minevan.DsLib;

/**
 * The base class for built-in cryptography library exceptions.
 *
 */
public class DsException extends Exception {


    /**
     * The wrong function is called using another function's error number
     */
    public static final int ERR_INVALID_FUNCTION  = 0x70000001;

    /**
     * The wrong operation is called (for example get signature info before sign)
     */
    public static final int ERR_INVALID_OPERATION = 0x70000002;

    /**
     * incorrect parameters are passed to the function. Parameters are incorrect according to inner logic of called function
     */
    public static final int ERR_INVALID_PARAM     = 0x70000003;

    /**
     * some data, looked for in the CMS message, is not found
     */
    public static final int ERR_DATA_NOT_FOUND    = 0x70000004;

    /**
     * CMS message is broken
     */
    public static final int ERR_DATA_CORRUPTED    = 0x70000005;

    /**
     * needed cryptography algorithm has not found in installed provider
     */
    public static final int ERR_ALG_NOT_FOUND     = 0x70000006;

    /**
     * network transmission error
     */
    public static final int ERR_TRANSPORT_STATUS  = 0x70000100;

    /**
     * bad TSP status
     */
    public static final int ERR_TSP_STATUS        = 0x70000800;

    /**
     * One of the ERR_ constants, or the transport or TSP base plus a status added by those
     * subclasses.
     */
    protected int errorCode;

    /**
     * ctor
     * @param errCode error code
     */
    public DsException(int errCode) {

        // Given only a code, the message is empty, not null.
        super("");
        this.errorCode = errCode;
    }

    /**
     * ctor
     * @param errCode error code
     * @param message exception message
     */
    public DsException(int errCode, String message) {

        super(message);
        this.errorCode = errCode;
    }

    /**
     * ctor
     * @param errCode error code
     * @param message exception message
     * @param cause cause
     */
    public DsException(int errCode, String message, Throwable cause)  {

        super(message, cause);
        this.errorCode = errCode;
    }

    /**
     * ctor
     * @param errCode error code
     * @param cause cause
     */
    public DsException(int errCode, Throwable cause) {
        super("", cause);
        this.errorCode = errCode;
    }

    /**
     * get error code
     * @return error code
     */
    public long getErrorCode()
    {
        // The int code is widened to long. Every constant is positive, so the value is unchanged.
        return errorCode;
    }
}
