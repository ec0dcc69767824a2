/*
 * Converts a list of timeline user reactions to and from a buffer as an Int element count then the
 * elements in order, each read, sized and written by FfiConverterTypeTimelineUserReactionFfi.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeTimelineUserReactionFfi: FfiConverterRustBuffer<List<TimelineUserReactionFfi>> {
    override fun read(buf: ByteBuffer): List<TimelineUserReactionFfi> {
        val len = buf.getInt()
        return List<TimelineUserReactionFfi>(len) {
            FfiConverterTypeTimelineUserReactionFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<TimelineUserReactionFfi>): ULong {
        // The 4 bytes cover the Int count, so an empty list needs exactly 4 bytes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTimelineUserReactionFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<TimelineUserReactionFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeTimelineUserReactionFfi.write(it, buf)
        }
    }
}
