/*
 * Converts ExternalAccountSignerFfi across the native boundary. Lowering stores the Kotlin object
 * in handleMap and sends the returned handle as a pointer. Lifting instead wraps the incoming
 * pointer in ExternalAccountSignerFfiImpl.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.nio.ByteBuffer

object FfiConverterTypeExternalAccountSignerFfi : FfiConverter<ExternalAccountSignerFfi, Pointer> {
    // Kotlin-side signer objects, passed to Rust as handles
    internal val handleMap = UniffiHandleMap<ExternalAccountSignerFfi>()

    override fun lower(value: ExternalAccountSignerFfi): Pointer = Pointer(handleMap.insert(value))

    override fun lift(value: Pointer): ExternalAccountSignerFfi = ExternalAccountSignerFfiImpl(value)

    override fun read(buf: ByteBuffer): ExternalAccountSignerFfi = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: ExternalAccountSignerFfi) =
        8UL

    override fun write(
        value: ExternalAccountSignerFfi,
        buf: ByteBuffer,
    ) {
        // Goes through lower, so each write also inserts the value into handleMap.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
