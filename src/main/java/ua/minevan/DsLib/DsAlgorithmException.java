package ua.minevan.DsLib;

/**
 * exception thrown when cryptography algorithm was not found etc.
 *
 */
public class DsAlgorithmException extends DsException {

    /**
     * default ctor
     */
    public DsAlgorithmException() {
        super(DsException.ERR_ALG_NOT_FOUND);
    }

    /**
     * ctor with an message specified
     * @param message error message
     */
    public DsAlgorithmException(String message) {
        super(DsException.ERR_ALG_NOT_FOUND, message);
    }

    /**
     * Every constructor reports ERR_ALG_NOT_FOUND. This one also keeps the underlying cause.
     */
    public DsAlgorithmException(String message, Throwable cause)
    {
        super(DsException.ERR_ALG_NOT_FOUND, message, cause);
    }
}
