/*
 * Serializes TimelineUserReactionFfi as four strings followed by an unsigned long. read,
 * allocationSize and write all follow that same field order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeTimelineUserReactionFfi: FfiConverterRustBuffer<TimelineUserReactionFfi> {
    override fun read(buf: ByteBuffer): TimelineUserReactionFfi {
        // The strings come back positionally as reactionMessageIdHex, targetMessageIdHex, sender
        // and emoji. Because all four share one type, swapping two would decode without error but
        // mislabel the fields.
        return TimelineUserReactionFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: TimelineUserReactionFfi) = (
            FfiConverterString.allocationSize(value.reactionMessageIdHex) +
            FfiConverterString.allocationSize(value.targetMessageIdHex) +
            FfiConverterString.allocationSize(value.sender) +
            FfiConverterString.allocationSize(value.emoji) +
            FfiConverterULong.allocationSize(value.reactedAt)
    )

    override fun write(value: TimelineUserReactionFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.reactionMessageIdHex, buf)
        FfiConverterString.write(value.targetMessageIdHex, buf)
        FfiConverterString.write(value.sender, buf)
        FfiConverterString.write(value.emoji, buf)
        // reactedAt goes last, matching the final ULong that read consumes.
        FfiConverterULong.write(value.reactedAt, buf)
    }
}
