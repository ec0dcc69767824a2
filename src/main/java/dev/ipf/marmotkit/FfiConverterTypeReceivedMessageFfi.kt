/*
 * Serializes a ReceivedMessageFfi record as nine fields in sequence, delegating nested values to
 * their own converters: a markdown document for contentTokens and a sequence of message tags for
 * tags. read, write and allocationSize all visit the fields in the same order. read also relies on
 * positional constructor arguments, so reordering any one of them misaligns the rest.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeReceivedMessageFfi: FfiConverterRustBuffer<ReceivedMessageFfi> {
    override fun read(buf: ByteBuffer): ReceivedMessageFfi {
        return ReceivedMessageFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeMarkdownDocumentFfi.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterSequenceTypeMessageTagFfi.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * The total is the plain sum of each field converter's size, so it grows with the strings and
     * nested values the record holds.
     */
    override fun allocationSize(value: ReceivedMessageFfi) = (
            FfiConverterString.allocationSize(value.messageIdHex) +
            FfiConverterString.allocationSize(value.groupIdHex) +
            FfiConverterString.allocationSize(value.sender) +
            FfiConverterOptionalString.allocationSize(value.senderDisplayName) +
            FfiConverterString.allocationSize(value.plaintext) +
            FfiConverterTypeMarkdownDocumentFfi.allocationSize(value.contentTokens) +
            FfiConverterULong.allocationSize(value.kind) +
            FfiConverterSequenceTypeMessageTagFfi.allocationSize(value.tags) +
            FfiConverterULong.allocationSize(value.recordedAt)
    )

    override fun write(value: ReceivedMessageFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.messageIdHex, buf)
        FfiConverterString.write(value.groupIdHex, buf)
        FfiConverterString.write(value.sender, buf)
        FfiConverterOptionalString.write(value.senderDisplayName, buf)
        FfiConverterString.write(value.plaintext, buf)
        FfiConverterTypeMarkdownDocumentFfi.write(value.contentTokens, buf)
        // kind sits between the document and the tags, and it must be written here to keep pace
        // with read.
        FfiConverterULong.write(value.kind, buf)
        FfiConverterSequenceTypeMessageTagFfi.write(value.tags, buf)
        FfiConverterULong.write(value.recordedAt, buf)
    }
}
