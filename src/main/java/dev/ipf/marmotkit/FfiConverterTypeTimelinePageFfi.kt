/*
 * Converts a page of timeline messages to and from a ByteBuffer: first the message list, then two
 * flags that tell whether more messages lie before and after the page.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeTimelinePageFfi: FfiConverterRustBuffer<TimelinePageFfi> {
    override fun read(buf: ByteBuffer): TimelinePageFfi {
        return TimelinePageFfi(
            messages = FfiConverterSequenceTypeTimelineMessageRecordFfi.read(buf),
            hasMoreBefore = FfiConverterBoolean.read(buf),
            hasMoreAfter = FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: TimelinePageFfi) = (
            FfiConverterSequenceTypeTimelineMessageRecordFfi.allocationSize(value.messages) +
            FfiConverterBoolean.allocationSize(value.hasMoreBefore) +
            FfiConverterBoolean.allocationSize(value.hasMoreAfter)
    )

    /**
     * The two booleans must follow the messages in this order, matching read. Swapping
     * hasMoreBefore and hasMoreAfter here alone would flip the paging direction on the reading
     * side.
     */
    override fun write(value: TimelinePageFfi, buf: ByteBuffer) {
            FfiConverterSequenceTypeTimelineMessageRecordFfi.write(value.messages, buf)
            FfiConverterBoolean.write(value.hasMoreBefore, buf)
            FfiConverterBoolean.write(value.hasMoreAfter, buf)
    }
}
