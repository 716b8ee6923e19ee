package ua.minevan.DsLib;

/**
 * Exception indicating that incorrect operation has requested
 *
 */
public class DsInvalidOperationException extends DsException
{

    /**
     * default ctor
     */
    public DsInvalidOperationException()
    {
        super(DsException.ERR_INVALID_OPERATION);
    }

    /**
     * ctor. With error message specified
     * @param message error message
     */
    public DsInvalidOperationException(String message) {
        super(DsException.ERR_INVALID_OPERATION, message);
    }

    /**
     * Every constructor reports ERR_INVALID_OPERATION. This one also keeps the cause.
     */
    public DsInvalidOperationException(String message, Throwable cause)
    {
        super(DsException.ERR_INVALID_OPERATION, message, cause);
    }
}
