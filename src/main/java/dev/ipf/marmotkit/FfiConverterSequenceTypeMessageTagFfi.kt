/*
 * Serializes a list of MessageTagFfi as a 4-byte Int count followed by each element in list order,
 * with FfiConverterTypeMessageTagFfi handling every element; read consumes exactly the layout that
 * write produces.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeMessageTagFfi: FfiConverterRustBuffer<List<MessageTagFfi>> {
    override fun read(buf: ByteBuffer): List<MessageTagFfi> {
        val len = buf.getInt()
        return List<MessageTagFfi>(len) {
            FfiConverterTypeMessageTagFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<MessageTagFfi>): ULong {
        val sizeForLength = 4UL
        // For example, three tags of 10 bytes each give 4 + 30 = 34 bytes.
        val sizeForItems = value.map { FfiConverterTypeMessageTagFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<MessageTagFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeMessageTagFfi.write(it, buf)
        }
    }
}
