package ua.minevan.DsLib;

/**
 * Incorrect data is passed as parameters for calling function
 *
 */
public class DsInvalidParamException extends DsException {

    /**
     * default ctor
     */
    public DsInvalidParamException()  {
        super(DsException.ERR_INVALID_PARAM);
    }

    /**
     * ctor. With an error message specified
     * @param message error message
     */
    public DsInvalidParamException(String message)  {
        super(DsException.ERR_INVALID_PARAM, message);
    }


    /**
     * Every constructor reports ERR_INVALID_PARAM. This one also keeps the cause.
     */
    public DsInvalidParamException(String message, Throwable cause)
    {
        super(DsException.ERR_INVALID_PARAM, message, cause);
    }
}
