/*
 * Converts ChatListMessagePreviewFfi to and from the buffer. The record holds a message
 * identifier, sender, optional display name, plaintext, markdown content tokens, kind, timelineAt
 * and a deleted flag. read, allocationSize and write each walk these eight fields in the same
 * order, and with no field names in the buffer that shared order is the only thing tying bytes to
 * properties.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeChatListMessagePreviewFfi: FfiConverterRustBuffer<ChatListMessagePreviewFfi> {
    /**
     * Arguments reach the constructor by position, so this sequence must match the constructor's
     * parameter order. kind and timelineAt are both ULong and sit side by side, so swapping them
     * would decode without complaint.
     */
    override fun read(buf: ByteBuffer): ChatListMessagePreviewFfi {
        return ChatListMessagePreviewFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeMarkdownDocumentFfi.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * contentTokens is sized by the markdown document converter, so this total depends on however
     * large that nested document encodes.
     */
    override fun allocationSize(value: ChatListMessagePreviewFfi) = (
            FfiConverterString.allocationSize(value.`messageIdHex`)
            + FfiConverterString.allocationSize(value.`sender`)
            + FfiConverterOptionalString.allocationSize(value.`senderDisplayName`)
            + FfiConverterString.allocationSize(value.`plaintext`)
            + FfiConverterTypeMarkdownDocumentFfi.allocationSize(value.`contentTokens`)
            + FfiConverterULong.allocationSize(value.`kind`)
            + FfiConverterULong.allocationSize(value.`timelineAt`)
            + FfiConverterBoolean.allocationSize(value.`deleted`)
    )

    /**
     * Must emit exactly what allocationSize counted, field for field, so the reserved space and
     * the written bytes agree.
     */
    override fun write(value: ChatListMessagePreviewFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.`messageIdHex`, buf)
            FfiConverterString.write(value.`sender`, buf)
            FfiConverterOptionalString.write(value.`senderDisplayName`, buf)
            FfiConverterString.write(value.`plaintext`, buf)
            FfiConverterTypeMarkdownDocumentFfi.write(value.`contentTokens`, buf)
            FfiConverterULong.write(value.`kind`, buf)
            FfiConverterULong.write(value.`timelineAt`, buf)
            FfiConverterBoolean.write(value.`deleted`, buf)
    }
}
