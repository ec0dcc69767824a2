/*
 * JNA callback with no arguments beyond the object handle. The result buffer and the call status
 * are passed as pointers to structures.
 */
package dev.ipf.marmotkit

internal fun interface UniffiCallbackInterfaceExternalAccountSignerFfiMethod0 : com.sun.jna.Callback {
    fun callback(
        uniffiHandle: Long,
        uniffiOutReturn: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
