/*
 * Passes a TimelineMessagesSubscription across the native boundary as a JNA Pointer. lower and
 * lift convert between the object and the pointer, while write and read store the pointer's
 * address as one long, which is why allocationSize reports 8.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer

import java.nio.ByteBuffer

public object FfiConverterTypeTimelineMessagesSubscription: FfiConverter<TimelineMessagesSubscription, Pointer> {

    override fun lower(value: TimelineMessagesSubscription): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): TimelineMessagesSubscription {
        return TimelineMessagesSubscription(value)
    }

    override fun read(buf: ByteBuffer): TimelineMessagesSubscription {
        // Pointers are stored as 8 bytes
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: TimelineMessagesSubscription) = 8UL

    override fun write(value: TimelineMessagesSubscription, buf: ByteBuffer) {
        // Pointers are stored as 8 bytes
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
