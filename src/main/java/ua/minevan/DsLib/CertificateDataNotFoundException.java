/*
 * Certificate exception whose error code is always DsException.ERR_DATA_NOT_FOUND, with an
 * optional message.
 */
package ua.minevan.DsLib;

public class CertificateDataNotFoundException extends CertificateException
{
    public CertificateDataNotFoundException()
    {
        super(DsException.ERR_DATA_NOT_FOUND);
    }

    public CertificateDataNotFoundException(String aMessage)
    {
        super(DsException.ERR_DATA_NOT_FOUND, aMessage);
    }

}
