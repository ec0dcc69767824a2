/*
 * Passes MessagesSubscription objects across the boundary as native pointers. lower and lift
 * convert directly, while write and read store and recover the pointer's numeric address as an
 * 8-byte long in a buffer.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeMessagesSubscription: FfiConverter<MessagesSubscription, Pointer> {
    /**
     * lower hands out the pointer from uniffiClonePointer, not the object itself.
     */
    override fun lower(value: MessagesSubscription): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): MessagesSubscription = MessagesSubscription(value)

    override fun read(buf: ByteBuffer): MessagesSubscription {
        // Pointers are stored as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: MessagesSubscription) = 8UL

    override fun write(value: MessagesSubscription, buf: ByteBuffer) {
        // Pointers are stored as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
