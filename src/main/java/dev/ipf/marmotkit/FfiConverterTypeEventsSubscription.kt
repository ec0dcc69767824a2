/*
 * Moves EventsSubscription across the native boundary as a pointer. In a buffer it is stored as
 * one 8-byte long.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.nio.ByteBuffer

object FfiConverterTypeEventsSubscription : FfiConverter<EventsSubscription, Pointer> {
    override fun lower(value: EventsSubscription): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): EventsSubscription = EventsSubscription(value)

    override fun read(buf: ByteBuffer): EventsSubscription = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: EventsSubscription) =
        8UL

    /**
     * write goes through lower, so the buffer holds a cloned pointer.
     */
    override fun write(value: EventsSubscription, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
