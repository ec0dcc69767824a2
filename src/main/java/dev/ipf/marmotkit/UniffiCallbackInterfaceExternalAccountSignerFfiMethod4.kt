/*
 * JNA callback with the same shape as Method2: a handle, then publicKey and content by value. It
 * returns through by-reference result and status structures.
 */
package dev.ipf.marmotkit

internal fun interface UniffiCallbackInterfaceExternalAccountSignerFfiMethod4 : com.sun.jna.Callback {
    fun callback(
        uniffiHandle: Long,
        publicKey: RustBuffer.ByValue,
        content: RustBuffer.ByValue,
        uniffiOutReturn: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
