package ua.minevan.DsLib;

public class CertificateDataNotFoundException extends CertificateException
{
    /**
     * Always carries the fixed error code 0x70000004.
     */
    public CertificateDataNotFoundException()
    {
        super(0x70000004);
    }

    public CertificateDataNotFoundException(String aMessage)
    {
        super(0x70000004, aMessage);
    }

}
