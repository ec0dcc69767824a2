package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * The handle crosses the boundary as a raw native pointer rather than being serialized into a
 * buffer.
 */
public object FfiConverterTypeGroupStateSubscription: FfiConverter<GroupStateSubscription, Pointer> {
    override fun lift(value: Pointer): GroupStateSubscription {
        return GroupStateSubscription(value)
    }

    override fun lower(value: GroupStateSubscription): Pointer {
        return value.uniffiClonePointer()
    }

    override fun read(buf: ByteBuffer): GroupStateSubscription {
        // The Long type represents a "pointer".
        return lift(Pointer(buf.getLong()))
    }

    /**
     * A pointer travels as one Long, so every value takes 8 bytes.
     */
    override fun allocationSize(value: GroupStateSubscription) = 8UL

    override fun write(value: GroupStateSubscription, buf: ByteBuffer) {
        // The Long type represents a "pointer".
        // A cloned pointer is written, so the receiver holds its own reference.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
