/*
 * Encodes a MarkdownDocumentFfi as its block sequence followed by the truncated Boolean, with no
 * leading tag because there is only one shape. read, write and allocationSize all use that order,
 * and reordering any one of them alone would break decoding.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMarkdownDocumentFfi : FfiConverterRustBuffer<MarkdownDocumentFfi> {
    override fun read(buf: ByteBuffer): MarkdownDocumentFfi {
        return MarkdownDocumentFfi(
            FfiConverterSequenceTypeMarkdownBlockFfi.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: MarkdownDocumentFfi) = (
            FfiConverterSequenceTypeMarkdownBlockFfi.allocationSize(value.`blocks`)
            + FfiConverterBoolean.allocationSize(value.`truncated`)
    )

    override fun write(value: MarkdownDocumentFfi, buf: ByteBuffer) {
            FfiConverterSequenceTypeMarkdownBlockFfi.write(value.`blocks`, buf)
            FfiConverterBoolean.write(value.`truncated`, buf)
    }
}
