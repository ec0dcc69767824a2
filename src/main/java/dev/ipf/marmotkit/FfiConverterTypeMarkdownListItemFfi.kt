/*
 * Converts a list item to and from a byte buffer as its block sequence followed by its optional
 * checked flag, with no leading variant tag.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMarkdownListItemFfi : FfiConverterRustBuffer<MarkdownListItemFfi> {
    override fun read(buf: ByteBuffer): MarkdownListItemFfi {
        return MarkdownListItemFfi(
            FfiConverterSequenceTypeMarkdownBlockFfi.read(buf),
            FfiConverterOptionalBoolean.read(buf),
        )
    }

    override fun allocationSize(value: MarkdownListItemFfi): ULong = (
            FfiConverterSequenceTypeMarkdownBlockFfi.allocationSize(value.`blocks`)
            + FfiConverterOptionalBoolean.allocationSize(value.`checked`)
    )

    /**
     * Fields are written in the same order read consumes them; swapping them would misalign every
     * later read from the buffer.
     */
    override fun write(value: MarkdownListItemFfi, buf: ByteBuffer) {
            FfiConverterSequenceTypeMarkdownBlockFfi.write(value.`blocks`, buf)
            FfiConverterOptionalBoolean.write(value.`checked`, buf)
    }
}
