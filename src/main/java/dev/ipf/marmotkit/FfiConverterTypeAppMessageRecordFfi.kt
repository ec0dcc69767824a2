/*
 * Reads and writes an AppMessageRecordFfi in a ByteBuffer as ten fields in a fixed order: five
 * strings, a MarkdownDocumentFfi, a ULong kind, a sequence of MessageTagFfi, and two ULong
 * timestamps. Each field goes through its own converter, so read, write and allocationSize must
 * list the fields in the same order, or every later field decodes wrongly.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAppMessageRecordFfi : FfiConverterRustBuffer<AppMessageRecordFfi> {
    /**
     * Arguments run top to bottom, so each converter reads from where the previous one stopped;
     * naming the arguments does not change that order.
     */
    override fun read(buf: ByteBuffer): AppMessageRecordFfi {
        return AppMessageRecordFfi(
            messageIdHex = FfiConverterString.read(buf),
            direction = FfiConverterString.read(buf),
            groupIdHex = FfiConverterString.read(buf),
            sender = FfiConverterString.read(buf),
            plaintext = FfiConverterString.read(buf),
            contentTokens = FfiConverterTypeMarkdownDocumentFfi.read(buf),
            kind = FfiConverterULong.read(buf),
            tags = FfiConverterSequenceTypeMessageTagFfi.read(buf),
            recordedAt = FfiConverterULong.read(buf),
            receivedAt = FfiConverterULong.read(buf),
        )
    }

    /**
     * Adds up each field's size so a buffer can be sized before write runs. A field added to write
     * needs a matching term here.
     */
    override fun allocationSize(value: AppMessageRecordFfi) = (
            FfiConverterString.allocationSize(value.messageIdHex) +
            FfiConverterString.allocationSize(value.direction) +
            FfiConverterString.allocationSize(value.groupIdHex) +
            FfiConverterString.allocationSize(value.sender) +
            FfiConverterString.allocationSize(value.plaintext) +
            FfiConverterTypeMarkdownDocumentFfi.allocationSize(value.contentTokens) +
            FfiConverterULong.allocationSize(value.kind) +
            FfiConverterSequenceTypeMessageTagFfi.allocationSize(value.tags) +
            FfiConverterULong.allocationSize(value.recordedAt) +
            FfiConverterULong.allocationSize(value.receivedAt)
    )

    override fun write(value: AppMessageRecordFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.messageIdHex, buf)
            FfiConverterString.write(value.direction, buf)
            FfiConverterString.write(value.groupIdHex, buf)
            FfiConverterString.write(value.sender, buf)
            FfiConverterString.write(value.plaintext, buf)
            FfiConverterTypeMarkdownDocumentFfi.write(value.contentTokens, buf)
            FfiConverterULong.write(value.kind, buf)
            FfiConverterSequenceTypeMessageTagFfi.write(value.tags, buf)
            FfiConverterULong.write(value.recordedAt, buf)
            FfiConverterULong.write(value.receivedAt, buf)
    }
}
