/*
 * Passes ChatListSubscription objects to and from native code as raw pointers. In a buffer, read
 * and write carry the pointer as an 8-byte long.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.nio.ByteBuffer

object FfiConverterTypeChatListSubscription : FfiConverter<ChatListSubscription, Pointer> {
    /**
     * Hands over a cloned pointer, not the one the wrapper holds.
     */
    override fun lower(value: ChatListSubscription): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): ChatListSubscription = ChatListSubscription(value)

    override fun read(buf: ByteBuffer): ChatListSubscription = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: ChatListSubscription) =
        8UL

    override fun write(value: ChatListSubscription, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
