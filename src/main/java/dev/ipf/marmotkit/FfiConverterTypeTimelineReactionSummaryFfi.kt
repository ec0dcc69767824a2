/*
 * Converts a message's reaction summary to and from a ByteBuffer as two lists in a row: the
 * per-emoji tallies first, then the per-user reactions.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeTimelineReactionSummaryFfi: FfiConverterRustBuffer<TimelineReactionSummaryFfi> {
    override fun read(buf: ByteBuffer): TimelineReactionSummaryFfi {
        return TimelineReactionSummaryFfi(
            byEmoji = FfiConverterSequenceTypeTimelineReactionEmojiFfi.read(buf),
            userReactions = FfiConverterSequenceTypeTimelineUserReactionFfi.read(buf),
        )
    }

    override fun allocationSize(value: TimelineReactionSummaryFfi) = (
            FfiConverterSequenceTypeTimelineReactionEmojiFfi.allocationSize(value.byEmoji) +
            FfiConverterSequenceTypeTimelineUserReactionFfi.allocationSize(value.userReactions)
    )

    /**
     * The two lists are written back to back with nothing between them, so read depends on the
     * byEmoji sequence converter to know where userReactions begins.
     */
    override fun write(value: TimelineReactionSummaryFfi, buf: ByteBuffer) {
            FfiConverterSequenceTypeTimelineReactionEmojiFfi.write(value.byEmoji, buf)
            FfiConverterSequenceTypeTimelineUserReactionFfi.write(value.userReactions, buf)
    }
}
