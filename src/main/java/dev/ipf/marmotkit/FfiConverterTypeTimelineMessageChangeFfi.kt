/*
 * Serializes the two TimelineMessageChangeFfi variants as a four-byte tag followed by that
 * variant's fields. Tag 1 is Upsert, carrying a trigger and a message record. Tag 2 is Remove,
 * carrying a messageIdHex string and a reason. read, allocationSize and write must agree on both
 * the tag numbers and the field order within each variant.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeTimelineMessageChangeFfi : FfiConverterRustBuffer<TimelineMessageChangeFfi>{
    override fun read(buf: ByteBuffer): TimelineMessageChangeFfi {
        // The tag picks the variant before any field is read. Any tag other than 1 or 2 throws at
        // once.
        return when(buf.getInt()) {
            1 -> TimelineMessageChangeFfi.Upsert(
                FfiConverterTypeTimelineUpdateTriggerFfi.read(buf),
                FfiConverterTypeTimelineMessageRecordFfi.read(buf),
                )
            2 -> TimelineMessageChangeFfi.Remove(
                FfiConverterString.read(buf),
                FfiConverterTypeTimelineRemoveReasonFfi.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each branch adds 4 bytes for the tag to its field sizes. For example, a Remove whose string
     * needs 20 bytes and whose reason needs 4 comes to 28.
     */
    override fun allocationSize(value: TimelineMessageChangeFfi) = when(value) {
        is TimelineMessageChangeFfi.Upsert -> (
            FfiConverterTypeTimelineUpdateTriggerFfi.allocationSize(value.`trigger`)
            + FfiConverterTypeTimelineMessageRecordFfi.allocationSize(value.`message`)
            + 4UL
        )
        is TimelineMessageChangeFfi.Remove -> (
            FfiConverterString.allocationSize(value.`messageIdHex`)
            + FfiConverterTypeTimelineRemoveReasonFfi.allocationSize(value.`reason`)
            + 4UL
        )
    }

    override fun write(value: TimelineMessageChangeFfi, buf: ByteBuffer) {
        when(value) {
            is TimelineMessageChangeFfi.Upsert -> {
                buf.putInt(1)
                FfiConverterTypeTimelineUpdateTriggerFfi.write(value.`trigger`, buf)
                FfiConverterTypeTimelineMessageRecordFfi.write(value.`message`, buf)
                Unit
            }
            is TimelineMessageChangeFfi.Remove -> {
                buf.putInt(2)
                FfiConverterString.write(value.`messageIdHex`, buf)
                FfiConverterTypeTimelineRemoveReasonFfi.write(value.`reason`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression which must be exhaustive */ }
    }
}
