/*
 * Converts an update to one group's timeline to and from a ByteBuffer. The fields, in fixed order,
 * are the group id, the message records, the changes, an optional chat list row and the chat list
 * trigger. Each message record is encoded through the sequence converter for
 * TimelineMessageRecordFfi, so that record's full layout is nested inside this one. read, write
 * and allocationSize must list the same five fields in the same order, or the two sides stop
 * agreeing.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeTimelineProjectionUpdateFfi: FfiConverterRustBuffer<TimelineProjectionUpdateFfi> {
    override fun read(buf: ByteBuffer): TimelineProjectionUpdateFfi {
        return TimelineProjectionUpdateFfi(
            groupIdHex = FfiConverterString.read(buf),
            messages = FfiConverterSequenceTypeTimelineMessageRecordFfi.read(buf),
            changes = FfiConverterSequenceTypeTimelineMessageChangeFfi.read(buf),
            chatListRow = FfiConverterOptionalTypeChatListRowFfi.read(buf),
            chatListTrigger = FfiConverterTypeChatListUpdateTriggerFfi.read(buf),
        )
    }

    override fun allocationSize(value: TimelineProjectionUpdateFfi) = (
            FfiConverterString.allocationSize(value.groupIdHex) +
            FfiConverterSequenceTypeTimelineMessageRecordFfi.allocationSize(value.messages) +
            FfiConverterSequenceTypeTimelineMessageChangeFfi.allocationSize(value.changes) +
            FfiConverterOptionalTypeChatListRowFfi.allocationSize(value.chatListRow) +
            FfiConverterTypeChatListUpdateTriggerFfi.allocationSize(value.chatListTrigger)
    )

    override fun write(value: TimelineProjectionUpdateFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.groupIdHex, buf)
            FfiConverterSequenceTypeTimelineMessageRecordFfi.write(value.messages, buf)
            FfiConverterSequenceTypeTimelineMessageChangeFfi.write(value.changes, buf)
            FfiConverterOptionalTypeChatListRowFfi.write(value.chatListRow, buf)
            FfiConverterTypeChatListUpdateTriggerFfi.write(value.chatListTrigger, buf)
    }
}
