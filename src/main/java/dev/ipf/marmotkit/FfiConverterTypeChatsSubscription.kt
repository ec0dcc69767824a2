/*
 * Converts ChatsSubscription to and from a native pointer. lower passes a cloned pointer, and lift
 * wraps an incoming one.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.nio.ByteBuffer

object FfiConverterTypeChatsSubscription : FfiConverter<ChatsSubscription, Pointer> {
    override fun lower(value: ChatsSubscription): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): ChatsSubscription = ChatsSubscription(value)

    /**
     * The 8 bytes read here must match what write puts and what allocationSize reports.
     */
    override fun read(buf: ByteBuffer): ChatsSubscription = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: ChatsSubscription) =
        8UL

    override fun write(value: ChatsSubscription, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
