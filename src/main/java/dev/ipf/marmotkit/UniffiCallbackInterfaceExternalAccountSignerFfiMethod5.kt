/*
 * JNA callback taking the handle plus publicKey and payload as by-value buffers. The result and
 * status are written through structure pointers.
 */
package dev.ipf.marmotkit

internal fun interface UniffiCallbackInterfaceExternalAccountSignerFfiMethod5 : com.sun.jna.Callback {
    fun callback(
        uniffiHandle: Long,
        publicKey: RustBuffer.ByValue,
        payload: RustBuffer.ByValue,
        uniffiOutReturn: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
