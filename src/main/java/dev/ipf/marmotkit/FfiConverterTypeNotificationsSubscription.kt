/*
 * Passes NotificationsSubscription objects across the native boundary as raw pointers. lower hands
 * out the pointer from uniffiClonePointer, and lift wraps a pointer in a new object. Inside
 * buffers, the pointer's address is stored as a fixed eight-byte long.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeNotificationsSubscription: FfiConverter<NotificationsSubscription, Pointer> {
    override fun lower(value: NotificationsSubscription): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): NotificationsSubscription {
        return NotificationsSubscription(value)
    }

    override fun read(buf: ByteBuffer): NotificationsSubscription {
        // Pointers are serialized as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: NotificationsSubscription) = 8UL

    override fun write(value: NotificationsSubscription, buf: ByteBuffer) {
        // Pointers are serialized as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
