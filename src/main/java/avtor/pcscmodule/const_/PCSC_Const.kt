package avtor.pcscmodule.const_

/** Suceess is zero */
val SCARD_S_SUCESS = 0L

/** Internal logic error. */
val SCARD_F_INTERNAL_ERROR = 0x80100001L

/** Action was cancelled. */
val SCARD_E_CANCELLED = 0x80100002L

/** Handle value does not represent a valid handle. */
val SCARD_E_INVALID_HANDLE = 0x80100003L

/** One or more parameters passed to a function are not valid. */
val SCARD_E_INVALID_PARAMETER = 0x80100004L

/** Invalid target. */
val SCARD_E_INVALID_TARGET = 0x80100005L

/** Not enough memory available to complete operation. */
val SCARD_E_NO_MEMORY = 0x80100006L

/**
 * Codes are held in Long so values such as 0x8010xxxx stay positive. An Int result must be widened
 * with `and 0xFFFFFFFFL` before it can equal one of these.
 */
val SCARD_F_WAITED_TOO_LONG = 0x80100007L

/** Internal buffer was too small. */
val SCARD_E_INSUFFICIENT_BUFFER = 0x80100008L

/** Unknown reader name. */
val SCARD_E_UNKNOWN_READER = 0x80100009L

val SCARD_E_TIMEOUT = 0x8010000AL

val SCARD_E_SHARING_VIOLATION = 0x8010000BL

/** No smart card inserted. */
val SCARD_E_NO_SMARTCARD = 0x8010000CL

/** Unrecognized card error. */
val SCARD_E_UNKNOWN_CARD = 0x8010000DL

val SCARD_E_CANT_DISPOSE = 0x8010000EL

val SCARD_E_PROTO_MISMATCH = 0x8010000FL

val SCARD_E_NOT_READY = 0x80100010L

/** Invalid value: One or more value are invalid */
val SCARD_E_INVALID_VALUE = 0x80100011L

val SCARD_E_SYSTEM_CANCELLED = 0x80100012L

val SCARD_F_COMM_ERROR = 0x80100013L

val SCARD_F_UNKNOWN_ERROR = 0x80100014L

/** Invalid Answer To Reset (ATR) */
val SCARD_E_INVALID_ATR = 0x80100015L

val SCARD_E_NOT_TRANSACTED = 0x80100016L

val SCARD_E_READER_UNAVAILABLE = 0x80100017L

val SCARD_P_SHUTDOWN = 0x80100018L

val SCARD_E_PCI_TOO_SMALL = 0x80100019L

val SCARD_E_READER_UNSUPPORTED = 0x8010001AL

val SCARD_E_DUPLICATE_READER = 0x8010001BL

val SCARD_E_CARD_UNSUPPORTED = 0x8010001CL

val SCARD_E_NO_SERVICE = 0x8010001DL

val SCARD_E_SERVICE_STOPPED = 0x8010001EL

val SCARD_E_UNEXPECTED = 0x8010001FL

/** Shares its value with SCARD_E_UNEXPECTED. */
val SCARD_E_UNSUPPORTED_FEATURE = 0x8010001FL

val SCARD_E_ICC_INSTALLATION = 0x80100020L

val SCARD_E_ICC_CREATEORDER = 0x80100021L

val SCARD_E_BAD_SEEK = 0x80100029L

val SCARD_E_CERTIFICATE_UNAVAILABLE = 0x8010002DL

val SCARD_E_COMM_DATA_LOST = 0x8010002FL

val SCARD_E_NO_KEY_CONTAINER = 0x80100030L

val SCARD_E_DIR_NOT_FOUND = 0x80100023L
val SCARD_E_FILE_NOT_FOUND = 0x80100024L
val SCARD_E_NO_DIR = 0x80100025L
val SCARD_E_NO_FILE = 0x80100026L

val SCARD_E_NO_ACCESS = 0x80100027L

val SCARD_E_WRITE_TOO_MANY = 0x80100028L

val SCARD_E_SERVER_TOO_BUSY = 0x80100031L

val SCARD_E_INVALID_CHV = 0x8010002AL
val SCARD_E_UNKNOWN_RES_MNG = 0x8010002BL
val SCARD_E_NO_SUCH_CERTIFICATE = 0x8010002CL
val SCARD_E_NO_READERS_AVAILABLE = 0x8010002EL

/** These are warning codes */
val SCARD_W_UNSUPPORTED_CARD = 0x80100065L
val SCARD_W_UNRESPONSIVE_CARD = 0x80100066L
val SCARD_W_UNPOWERED_CARD = 0x80100067L
val SCARD_W_RESET_CARD = 0x80100068L

/** Card was removed */
val SCARD_W_REMOVED_CARD = 0x80100069L

/** Access was denied due to a security violation */
val SCARD_W_SECURITY_VIOLATION = 0x8010006AL
val SCARD_W_WRONG_CHV = 0x8010006BL

/** Card got locked */
val SCARD_W_CHV_BLOCKED = 0x8010006CL

/** Reached end of data */
val SCARD_W_EOF = 0x8010006DL
val SCARD_W_CANCELLED_BY_USER = 0x8010006EL

val SCARD_W_CARD_NOT_AUTHENTICATED = 0x8010006FL

/**
 * Written as a Long literal so the all-ones 32-bit value stays positive.
 */
val INFINITE = 0xFFFFFFFFL

/**
 * State values are bit flags that may be combined. UNAWARE is zero, so it can only be tested by
 * equality, not with `and`.
 */
val SCARD_STATE_UNAWARE = 0x00000000L
val SCARD_STATE_IGNORE = 0x00000001L
val SCARD_STATE_CHANGED = 0x00000002L
val SCARD_STATE_UNKNOWN = 0x00000004L
val SCARD_STATE_UNAVAILABLE = 0x00000008L
val SCARD_STATE_EMPTY = 0x00000010L
val SCARD_STATE_PRESENT = 0x00000020L
val SCARD_STATE_ATRMATCH = 0x00000040L
val SCARD_STATE_EXCLUSIVE = 0x00000080L
val SCARD_STATE_MUTE = 0x00000200L

/** The reader in power down mode */
val SCARD_STATE_UNPOWERED = 0x00000400L

/** Smart card currently in use */
val SCARD_STATE_INUSE = 0x00000100L
/**
 * Card status values are single bits that can be tested with `and`.
 */
val SCARD_UNKNOWN = 0x0001L
val SCARD_ABSENT = 0x0002L
val SCARD_PRESENT = 0x0004L
val SCARD_SWALLOWED = 0x0008L
val SCARD_POWERED = 0x0010L
val SCARD_NEGOTIABLE = 0x0020L
val SCARD_SPECIFIC = 0x0040L

val SCARD_SCOPE_USER = 0x0000L /* Scope in user space */
val SCARD_SCOPE_TERMINAL = 0x0001L /* Scope in terminal */
val SCARD_SCOPE_SYSTEM = 0x0002L /* Scope in system */
val SCARD_SCOPE_GLOBAL = 0x0003L /* Scope in global */

val SCARD_PROTOCOL_UNDEFINED = 0x0000L
val SCARD_PROTOCOL_T0 = 0x0001L
val SCARD_PROTOCOL_T1 = 0x0002L
val SCARD_PROTOCOL_RAW = 0x0004L
val SCARD_PROTOCOL_T15 = 0x0008L

/**
 * Alias of UNDEFINED, so both are zero.
 */
val SCARD_PROTOCOL_UNSET = SCARD_PROTOCOL_UNDEFINED

/**
 * Share modes and close actions are plain values, not flags. DIRECT (3) equals EXCLUSIVE or
 * SHARED, so test these with equality.
 */
val SCARD_SHARE_EXCLUSIVE = 0x0001L /* Exclusive mode only */
val SCARD_SHARE_SHARED = 0x0002L /* Shared mode only */
val SCARD_SHARE_DIRECT = 0x0003L /* Raw mode only */
val SCARD_LEAVE_CARD = 0x0000L /* Do nothing on close */
val SCARD_RESET_CARD = 0x0001L /* Reset on close */
val SCARD_UNPOWER_CARD = 0x0002L /* Power down on close */
val SCARD_EJECT_CARD = 0x0003L /* Eject on close */

val MAX_ATR_SIZE = 33L /* Maximum ATR size */
val SCARD_ATR_LENGTH = MAX_ATR_SIZE

val PCSCLITE_MAX_READERS_CONTEXTS = 16L

/** Builds an attribute id from its class (high 16 bits) and tag (low 16 bits). */
fun SCARD_ATTR_VALUE(Class: Long, Attribute: Long): Long = (Class shl 16) or Attribute

val SCARD_CLASS_ICC_STATE = 9L
val MAX_READERNAME = 128L

/**
 * Evaluates to (9 shl 16) or 0x0303 = 0x00090303.
 */
val SCARD_ATTR_ATR_STRING = SCARD_ATTR_VALUE(SCARD_CLASS_ICC_STATE, 0x0303L)

/**
 * This is -1L, so it never equals INFINITE (0xFFFFFFFFL) even though both have all low 32 bits
 * set.
 */
val SCARD_AUTOALLOCATE = -1L
/**
 * Equals 3 (T0 or T1), so RAW and T15 are not part of it.
 */
val SCARD_PROTOCOL_ANY: Long = SCARD_PROTOCOL_T0 or SCARD_PROTOCOL_T1

val LOG_ALLOW = false
val MAX_BUFFER_SIZE = 264L
