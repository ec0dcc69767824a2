/*
 * Encodes lists of AppMessageRecordFfi as a 4-byte Int length followed by each message encoded by
 * FfiConverterTypeAppMessageRecordFfi, with total size equal to 4 plus the element sizes.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAppMessageRecordFfi: FfiConverterRustBuffer<List<AppMessageRecordFfi>> {
    override fun read(buf: ByteBuffer): List<AppMessageRecordFfi> {
        val len = buf.getInt()
        return List<AppMessageRecordFfi>(len) {
            FfiConverterTypeAppMessageRecordFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<AppMessageRecordFfi>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAppMessageRecordFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AppMessageRecordFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            // Each element advances the buffer position, so this order must match the order in
            // which read rebuilds the list.
            FfiConverterTypeAppMessageRecordFfi.write(it, buf)
        }
    }
}
