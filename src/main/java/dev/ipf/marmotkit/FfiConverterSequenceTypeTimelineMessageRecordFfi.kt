/*
 * Moves a list of TimelineMessageRecordFfi through a buffer as a 4-byte count followed by the
 * records in order; FfiConverterTypeTimelineMessageRecordFfi encodes, decodes and sizes each
 * record.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeTimelineMessageRecordFfi: FfiConverterRustBuffer<List<TimelineMessageRecordFfi>> {
    override fun read(buf: ByteBuffer): List<TimelineMessageRecordFfi> {
        val len = buf.getInt()
        return List<TimelineMessageRecordFfi>(len) {
            FfiConverterTypeTimelineMessageRecordFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<TimelineMessageRecordFfi>): ULong {
        val sizeForLength = 4UL
        // Records can differ in size, so each one is measured separately; records of 12 and 20
        // bytes give 4 + 32 = 36 bytes.
        val sizeForItems = value.map { FfiConverterTypeTimelineMessageRecordFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<TimelineMessageRecordFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeTimelineMessageRecordFfi.write(it, buf)
        }
    }
}
