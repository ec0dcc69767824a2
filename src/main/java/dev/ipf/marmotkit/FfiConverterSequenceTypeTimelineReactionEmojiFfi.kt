/*
 * Encodes a list of timeline reaction emoji records as a 4-byte signed count followed by each
 * element in list order, handing every element to FfiConverterTypeTimelineReactionEmojiFfi; read,
 * allocationSize and write all follow this one layout.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeTimelineReactionEmojiFfi: FfiConverterRustBuffer<List<TimelineReactionEmojiFfi>> {
    override fun read(buf: ByteBuffer): List<TimelineReactionEmojiFfi> {
        // A negative count read here makes the List constructor throw.
        val len = buf.getInt()
        return List<TimelineReactionEmojiFfi>(len) {
            FfiConverterTypeTimelineReactionEmojiFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<TimelineReactionEmojiFfi>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTimelineReactionEmojiFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<TimelineReactionEmojiFfi>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeTimelineReactionEmojiFfi.write(it, buf)
        }
    }
}
