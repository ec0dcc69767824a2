/*
 * Passes a Marmot object across the native boundary as a JNA pointer. lower hands over the pointer
 * from uniffiClonePointer, lift wraps a pointer in a new Marmot, and read and write move that
 * pointer's address as one 8-byte long.
 */
package dev.ipf.marmotkit

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * @suppress
 * */
public object FfiConverterTypeMarmot: FfiConverter<Marmot, Pointer> {

    override fun lower(value: Marmot): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): Marmot = Marmot(value)

    override fun read(buf: ByteBuffer): Marmot {
        // Pointers are stored as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * This is fixed at 8 to match the single putLong in write, whatever the object.
     */
    override fun allocationSize(value: Marmot) = 8UL

    override fun write(value: Marmot, buf: ByteBuffer) {
        // Pointers are stored as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
