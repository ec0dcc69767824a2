/*
 * Passes AgentStreamSubscription objects across the FFI as native pointers. lower hands over the
 * pointer from uniffiClonePointer, lift wraps a pointer in a new subscription, and inside a buffer
 * the pointer's native address travels as a Long.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.nio.ByteBuffer

object FfiConverterTypeAgentStreamSubscription : FfiConverter<AgentStreamSubscription, Pointer> {
    override fun lower(value: AgentStreamSubscription): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): AgentStreamSubscription = AgentStreamSubscription(value)

    // Pointers are stored as 8 bytes.
    override fun read(buf: ByteBuffer): AgentStreamSubscription = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: AgentStreamSubscription) = 8UL

    override fun write(value: AgentStreamSubscription, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
