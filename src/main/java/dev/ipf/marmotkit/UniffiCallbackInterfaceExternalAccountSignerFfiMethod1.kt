/*
 * JNA callback taking the object handle and the unsignedEventJson buffer by value. The result and
 * status structures are passed by reference.
 */
package dev.ipf.marmotkit

internal fun interface UniffiCallbackInterfaceExternalAccountSignerFfiMethod1 : com.sun.jna.Callback {
    fun callback(
        uniffiHandle: Long,
        unsignedEventJson: RustBuffer.ByValue,
        uniffiOutReturn: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}
