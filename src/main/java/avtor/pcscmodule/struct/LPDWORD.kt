/*
 * A one-field mutable box holding a nullable Long, initially null.
 */
package avtor.pcscmodule.struct

class LPDWORD {
    var value: Long? = null
}
