package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeTimelineSubscriptionUpdateFfi : FfiConverterRustBuffer<TimelineSubscriptionUpdateFfi> {
    override fun read(buf: ByteBuffer): TimelineSubscriptionUpdateFfi {
        // The leading Int tag is 1-based: 1 selects Page and 2 selects Projection. Any other tag,
        // including 0, is rejected before any payload is read.
        return when (buf.getInt()) {
            1 -> TimelineSubscriptionUpdateFfi.Page(
                FfiConverterTypeTimelinePageFfi.read(buf),
            )
            2 -> TimelineSubscriptionUpdateFfi.Projection(
                FfiConverterTypeRuntimeProjectionUpdateFfi.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * For example, a Page costs 4 bytes for the tag plus whatever its page encodes to. Both
     * branches must match what write emits.
     */
    override fun allocationSize(value: TimelineSubscriptionUpdateFfi) = when (value) {
        is TimelineSubscriptionUpdateFfi.Page -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL +
            FfiConverterTypeTimelinePageFfi.allocationSize(value.page)
            )
        is TimelineSubscriptionUpdateFfi.Projection -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL +
            FfiConverterTypeRuntimeProjectionUpdateFfi.allocationSize(value.update)
            )
    }

    override fun write(value: TimelineSubscriptionUpdateFfi, buf: ByteBuffer) {
        when (value) {
            is TimelineSubscriptionUpdateFfi.Page -> {
                // These tag numbers must stay in step with the cases in read.
                buf.putInt(1)
                FfiConverterTypeTimelinePageFfi.write(value.page, buf)
                Unit
            }
            is TimelineSubscriptionUpdateFfi.Projection -> {
                buf.putInt(2)
                FfiConverterTypeRuntimeProjectionUpdateFfi.write(value.update, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression which ensures it is exhaustive */ }
    }
}
