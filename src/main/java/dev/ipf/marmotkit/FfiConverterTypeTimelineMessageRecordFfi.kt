/*
 * Converts a timeline message record between its Kotlin object and a flat run of bytes in a
 * ByteBuffer, one field after another with nothing between them. read, write and allocationSize
 * each go through the same twenty-one fields in the same order, and each hands every field to the
 * converter for that field's type. Because of this, the order of these calls is the byte layout. A
 * caller sizes a buffer with allocationSize and fills it with write, and read takes the bytes back
 * in the same sequence.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeTimelineMessageRecordFfi: FfiConverterRustBuffer<TimelineMessageRecordFfi> {
    /**
     * No offsets are passed, so each field is read from wherever the previous converter left the
     * buffer position. Kotlin evaluates the named arguments in the order they are written, so this
     * list fixes the decoding order.
     */
    override fun read(buf: ByteBuffer): TimelineMessageRecordFfi {
        return TimelineMessageRecordFfi(
            messageIdHex = FfiConverterString.read(buf),
            sourceMessageIdHex = FfiConverterOptionalString.read(buf),
            direction = FfiConverterString.read(buf),
            groupIdHex = FfiConverterString.read(buf),
            sender = FfiConverterString.read(buf),
            plaintext = FfiConverterString.read(buf),
            contentTokens = FfiConverterTypeMarkdownDocumentFfi.read(buf),
            kind = FfiConverterULong.read(buf),
            tags = FfiConverterSequenceTypeMessageTagFfi.read(buf),
            timelineAt = FfiConverterULong.read(buf),
            receivedAt = FfiConverterULong.read(buf),
            replyToMessageIdHex = FfiConverterOptionalString.read(buf),
            replyPreview = FfiConverterOptionalTypeTimelineReplyPreviewFfi.read(buf),
            mediaJson = FfiConverterOptionalString.read(buf),
            media = FfiConverterSequenceTypeMediaAttachmentReferenceFfi.read(buf),
            agentTextStreamJson = FfiConverterOptionalString.read(buf),
            groupSystem = FfiConverterOptionalTypeGroupSystemEventFfi.read(buf),
            reactions = FfiConverterTypeTimelineReactionSummaryFfi.read(buf),
            deleted = FfiConverterBoolean.read(buf),
            deletedByMessageIdHex = FfiConverterOptionalString.read(buf),
            invalidationStatus = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The byte count is the sum of each field's own size, so strings, sequences and optionals add
     * according to their current contents. A field written in write but left out here would make a
     * buffer sized from this sum too small.
     */
    override fun allocationSize(value: TimelineMessageRecordFfi) = (
            FfiConverterString.allocationSize(value.messageIdHex) +
            FfiConverterOptionalString.allocationSize(value.sourceMessageIdHex) +
            FfiConverterString.allocationSize(value.direction) +
            FfiConverterString.allocationSize(value.groupIdHex) +
            FfiConverterString.allocationSize(value.sender) +
            FfiConverterString.allocationSize(value.plaintext) +
            FfiConverterTypeMarkdownDocumentFfi.allocationSize(value.contentTokens) +
            FfiConverterULong.allocationSize(value.kind) +
            FfiConverterSequenceTypeMessageTagFfi.allocationSize(value.tags) +
            FfiConverterULong.allocationSize(value.timelineAt) +
            FfiConverterULong.allocationSize(value.receivedAt) +
            FfiConverterOptionalString.allocationSize(value.replyToMessageIdHex) +
            FfiConverterOptionalTypeTimelineReplyPreviewFfi.allocationSize(value.replyPreview) +
            FfiConverterOptionalString.allocationSize(value.mediaJson) +
            FfiConverterSequenceTypeMediaAttachmentReferenceFfi.allocationSize(value.media) +
            FfiConverterOptionalString.allocationSize(value.agentTextStreamJson) +
            FfiConverterOptionalTypeGroupSystemEventFfi.allocationSize(value.groupSystem) +
            FfiConverterTypeTimelineReactionSummaryFfi.allocationSize(value.reactions) +
            FfiConverterBoolean.allocationSize(value.deleted) +
            FfiConverterOptionalString.allocationSize(value.deletedByMessageIdHex) +
            FfiConverterOptionalString.allocationSize(value.invalidationStatus)
    )

    /**
     * This must follow read's field order exactly. If two adjacent fields with the same converter,
     * such as direction and groupIdHex, were swapped, the data would still decode without error,
     * but each value would land in the other's slot.
     */
    override fun write(value: TimelineMessageRecordFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.messageIdHex, buf)
            FfiConverterOptionalString.write(value.sourceMessageIdHex, buf)
            FfiConverterString.write(value.direction, buf)
            FfiConverterString.write(value.groupIdHex, buf)
            FfiConverterString.write(value.sender, buf)
            FfiConverterString.write(value.plaintext, buf)
            FfiConverterTypeMarkdownDocumentFfi.write(value.contentTokens, buf)
            FfiConverterULong.write(value.kind, buf)
            FfiConverterSequenceTypeMessageTagFfi.write(value.tags, buf)
            FfiConverterULong.write(value.timelineAt, buf)
            FfiConverterULong.write(value.receivedAt, buf)
            FfiConverterOptionalString.write(value.replyToMessageIdHex, buf)
            FfiConverterOptionalTypeTimelineReplyPreviewFfi.write(value.replyPreview, buf)
            FfiConverterOptionalString.write(value.mediaJson, buf)
            FfiConverterSequenceTypeMediaAttachmentReferenceFfi.write(value.media, buf)
            FfiConverterOptionalString.write(value.agentTextStreamJson, buf)
            FfiConverterOptionalTypeGroupSystemEventFfi.write(value.groupSystem, buf)
            FfiConverterTypeTimelineReactionSummaryFfi.write(value.reactions, buf)
            // The two optional strings after deleted are written whether or not deleted is set, so
            // deleted and live messages have the same fields in the layout.
            FfiConverterBoolean.write(value.deleted, buf)
            FfiConverterOptionalString.write(value.deletedByMessageIdHex, buf)
            FfiConverterOptionalString.write(value.invalidationStatus, buf)
    }
}
