/*
 * Certificate error that passes its error code and an optional message on to DsException.
 */
package ua.minevan.DsLib;

public class CertificateException extends DsException
{
    public CertificateException(int errorCode)
    {
        super(errorCode);
    }

    public CertificateException(int errorCode, String aMessage)
    {
        super(errorCode, aMessage);
    }


}
