package ua.minevan.DsLib;

/**
 * DsSystem - constants for the library functionality
 */
public class DsSystem {

    // -----------------------

    /**
     * code of successful operation execution - document has passed on to the storage
     */
    public static final int VFS_OK           = 0;
    /**
     * asynchronous operation is not completed yet
     */
    public static final int VFS_INPROGRESS   = 1;
    /**
     * the document can not be saved to the storage - the certificate of the creator is not found
     */
    public static final int VFS_CERT_NOT_FOUND = 2;
    /**
     * the document can not be saved to the storage - the certificate of the creator not intended for this purpose
     */
    public static final int VFS_CERT_USAGE   = 3;
    /**
     * the document can not be saved to the storage - creator sign algorithm is not found
     */
    public static final int VFS_ALG_NOT_FOUND= 4;
    /**
     * other errors
     */
    public static final int VFS_INVALID      = 5;
    /**
     * the document format is broken
     */
    public static final int VFS_BAD_FORMAT   = 6;

    // -----------------------

    /**
     * the certificate is valid.
     */
    public static final int CVS_VALID =0;

    /**
     * • ETS report that certificate is not effective
     */
    public static final int CVS_NOT_EFFECTIVE =-2;

    /**
     * • CRL report that certificate is not effective
     */
    public static final int CVS_CRL_NOT_EFFECTIVE =-3;

    /**
     * • ETS structure is broken
     */
    public static final int CVS_BROKEN =-4;

    /**
     * • CRL structure is broken
     */
    public static final int CVS_CRL_BROKEN =-5;

    /**
     * • certificate violate ETS limitations
     */
    public static final int CVS_VIOLATE_POLICY =-6;

    /**
     * • certificate violate CRL limitations
     */
    public static final int CVS_CRL_VIOLATE_POLICY =-7;



    /**
     * • CA certificate is unknown
     */
    public static final int CVS_UNKNOWN_CA =-8;

    /**
     * • service CRL is unknown
     */
    public static final int CVS_UNKNOWN_CRL =-9;

    /**
     * • CA certificate is not registered
     */
    public static final int CVS_UNREFERENCED_CA =-10;

    /**
     * • certificate usage is violated
     */
    public static final int CVS_VIOLATE_USAGE =-12;

    /**
     * • cannot save to the service storage
     */
    public static final int CVS_STORAGE_ERROR =-13;


    /**
     * • OCSP connection error
     */
    public static final int CVS_OCSP_TRANSPORT_ERROR =-14;

    /**
     * • OCSP certificate error
     */
    public static final int CVS_OCSP_CERT_ERROR =-15;

    /**
     * • OCSP response is broken
     */
    public static final int CVS_OCSP_BROKEN =-16;

    /**
     * • OCSP responce is out dated
     */
    public static final int CVS_OCSP_DIFFERENT_TIME =-17;

    /**
     * • no suitable algorithms were found to validate certificate
     */
    public static final int CVS_ALG_NOT_SUPPORTED =-18;

    /**
     * • OCSP responder certificate is not valid
     */
    public static final int CVS_OCSP_CERT_CA_ERROR =-19;

    /**
     * • certificate is revoked
     */
    public static final int CVS_REVOKED =-1;



}
