/*
 * Carries two independent nullable Long fields, both null until set.
 */
package avtor.pcscmodule.struct

class SCARD_IO_REQUEST {
    var dwProtocol: Long? = null
    var cbPciLength: Long? = null

}
