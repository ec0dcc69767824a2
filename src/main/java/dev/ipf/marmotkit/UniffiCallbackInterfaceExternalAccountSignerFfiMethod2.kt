/*
 * JNA callback taking the object handle plus two buffers, publicKey and content, passed by value.
 * The result and call status are passed as structure pointers.
 */
package dev.ipf.marmotkit

internal fun interface UniffiCallbackInterfaceExternalAccountSignerFfiMethod2 : com.sun.jna.Callback {
    fun callback(
        uniffiHandle: Long,
        publicKey: RustBuffer.ByValue,
        content: RustBuffer.ByValue,
        uniffiOutReturn: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
