/*
 * JNA callback taking the handle plus publicKey and encryptedContent as by-value buffers. The
 * output buffer and status are passed by reference.
 */
package dev.ipf.marmotkit

internal fun interface UniffiCallbackInterfaceExternalAccountSignerFfiMethod3 : com.sun.jna.Callback {
    fun callback(
        uniffiHandle: Long,
        publicKey: RustBuffer.ByValue,
        encryptedContent: RustBuffer.ByValue,
        uniffiOutReturn: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
