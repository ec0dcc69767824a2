/*
 * Encodes TimelineRemoveReasonFfi in a buffer as a four-byte integer that holds the entry's
 * one-based index.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeTimelineRemoveReasonFfi : FfiConverterRustBuffer<TimelineRemoveReasonFfi> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 selects entries[0]; zero or anything past the last entry throws
        // IndexOutOfBoundsException, rethrown below.
        TimelineRemoveReasonFfi.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: TimelineRemoveReasonFfi) = 4UL

    override fun write(value: TimelineRemoveReasonFfi, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
