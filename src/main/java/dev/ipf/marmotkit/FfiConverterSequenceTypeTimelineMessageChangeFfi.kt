/*
 * Encodes a list of TimelineMessageChangeFfi as an Int count and then each change in list order,
 * using FfiConverterTypeTimelineMessageChangeFfi for every element; read and write must agree on
 * this layout for the buffer to round-trip.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeTimelineMessageChangeFfi: FfiConverterRustBuffer<List<TimelineMessageChangeFfi>> {
    override fun read(buf: ByteBuffer): List<TimelineMessageChangeFfi> {
        val len = buf.getInt()
        return List<TimelineMessageChangeFfi>(len) {
            // Each call advances buf past one element, so the elements are decoded strictly in
            // sequence from the current position.
            FfiConverterTypeTimelineMessageChangeFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<TimelineMessageChangeFfi>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTimelineMessageChangeFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<TimelineMessageChangeFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeTimelineMessageChangeFfi.write(it, buf)
        }
    }
}
