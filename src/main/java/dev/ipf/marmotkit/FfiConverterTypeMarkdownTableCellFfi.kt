/*
 * Serializes a table cell as nothing but its sequence of inline elements. Reading, sizing and
 * writing all go to the inline-sequence converter, so the cell adds no bytes of its own.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeMarkdownTableCellFfi : FfiConverterRustBuffer<MarkdownTableCellFfi> {
    override fun read(buf: ByteBuffer): MarkdownTableCellFfi {
        return MarkdownTableCellFfi(
            FfiConverterSequenceTypeMarkdownInlineFfi.read(buf),
        )
    }

    /**
     * This must equal what write emits, since the buffer is sized from it before writing.
     */
    override fun allocationSize(value: MarkdownTableCellFfi) =
        FfiConverterSequenceTypeMarkdownInlineFfi.allocationSize(value.`inlines`)

    override fun write(value: MarkdownTableCellFfi, buf: ByteBuffer) {
        FfiConverterSequenceTypeMarkdownInlineFfi.write(value.`inlines`, buf)
    }
}
