/*
 * Holds one non-null Long that starts at zero and can be reassigned.
 */
package avtor.pcscmodule.struct

class LPSCARDCONTEXT {
    var value: Long = 0L
}
