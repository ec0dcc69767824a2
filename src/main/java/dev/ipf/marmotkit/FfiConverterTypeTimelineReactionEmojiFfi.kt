/*
 * Converts one emoji's reaction tally to and from a ByteBuffer as the emoji string, a UInt count
 * and the list of senders. The count is stored as its own field rather than derived from senders,
 * so write passes on whatever value it is given, even if it differs from the list size.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeTimelineReactionEmojiFfi: FfiConverterRustBuffer<TimelineReactionEmojiFfi> {
    override fun read(buf: ByteBuffer): TimelineReactionEmojiFfi {
        return TimelineReactionEmojiFfi(
            emoji = FfiConverterString.read(buf),
            count = FfiConverterUInt.read(buf),
            senders = FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: TimelineReactionEmojiFfi) = (
            FfiConverterString.allocationSize(value.emoji) +
            FfiConverterUInt.allocationSize(value.count) +
            FfiConverterSequenceString.allocationSize(value.senders)
    )

    override fun write(value: TimelineReactionEmojiFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.emoji, buf)
            FfiConverterUInt.write(value.count, buf)
            FfiConverterSequenceString.write(value.senders, buf)
    }
}
