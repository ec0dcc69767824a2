/*
 * Serializes TimelineReplyPreviewFfi field by field into a buffer and rebuilds it from one,
 * handing each field to the converter for its type. read, allocationSize and write walk the same
 * nine fields in one fixed order. read passes the values positionally, so its order must match
 * write's order. allocationSize adds up the per-field sizes, so its total covers exactly the bytes
 * that write emits.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

object FfiConverterTypeTimelineReplyPreviewFfi: FfiConverterRustBuffer<TimelineReplyPreviewFfi> {
    override fun read(buf: ByteBuffer): TimelineReplyPreviewFfi {
        // The three leading strings are read in the order write emits them: messageIdHex, sender,
        // then plaintext.
        return TimelineReplyPreviewFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeMarkdownDocumentFfi.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceTypeMediaAttachmentReferenceFfi.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: TimelineReplyPreviewFfi) = (
            FfiConverterString.allocationSize(value.messageIdHex) +
            FfiConverterString.allocationSize(value.sender) +
            FfiConverterString.allocationSize(value.plaintext) +
            FfiConverterTypeMarkdownDocumentFfi.allocationSize(value.contentTokens) +
            FfiConverterULong.allocationSize(value.kind) +
            FfiConverterOptionalString.allocationSize(value.mediaJson) +
            FfiConverterSequenceTypeMediaAttachmentReferenceFfi.allocationSize(value.media) +
            FfiConverterOptionalString.allocationSize(value.agentTextStreamJson) +
            FfiConverterBoolean.allocationSize(value.deleted)
    )

    /**
     * Reordering these writes without making the same change in read would shift every later field
     * when it is decoded.
     */
    override fun write(value: TimelineReplyPreviewFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.messageIdHex, buf)
        FfiConverterString.write(value.sender, buf)
        FfiConverterString.write(value.plaintext, buf)
        FfiConverterTypeMarkdownDocumentFfi.write(value.contentTokens, buf)
        FfiConverterULong.write(value.kind, buf)
        FfiConverterOptionalString.write(value.mediaJson, buf)
        FfiConverterSequenceTypeMediaAttachmentReferenceFfi.write(value.media, buf)
        FfiConverterOptionalString.write(value.agentTextStreamJson, buf)
        FfiConverterBoolean.write(value.deleted, buf)
    }
}
