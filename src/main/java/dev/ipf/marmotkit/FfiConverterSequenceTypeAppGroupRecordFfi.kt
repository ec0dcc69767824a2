/*
 * Converts List<AppGroupRecordFfi> to and from a count-prefixed byte layout, handing each element
 * to FfiConverterTypeAppGroupRecordFfi in list order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAppGroupRecordFfi: FfiConverterRustBuffer<List<AppGroupRecordFfi>> {
    override fun read(buf: ByteBuffer): List<AppGroupRecordFfi> {
        val len = buf.getInt()
        return List<AppGroupRecordFfi>(len) {
            FfiConverterTypeAppGroupRecordFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<AppGroupRecordFfi>): ULong {
        // These 4 bytes match the Int count that write puts before the items.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAppGroupRecordFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AppGroupRecordFfi>, buf: ByteBuffer) {
        // Writing the size first tells read how many records follow.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAppGroupRecordFfi.write(it, buf)
        }
    }
}
