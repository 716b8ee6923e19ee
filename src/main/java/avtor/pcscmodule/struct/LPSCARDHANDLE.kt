/*
 * A mutable wrapper around one nullable Long, which is null until written.
 */
package avtor.pcscmodule.struct

class LPSCARDHANDLE {
    var value: Long? = null
}
