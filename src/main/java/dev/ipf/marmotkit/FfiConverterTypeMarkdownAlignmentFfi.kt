/*
 * Maps MarkdownAlignmentFfi to a four-byte integer equal to its ordinal plus one, and maps it back
 * on read.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMarkdownAlignmentFfi: FfiConverterRustBuffer<MarkdownAlignmentFfi> {
    override fun read(buf: ByteBuffer) =
        try {
            // A wire value of 1 selects entries[0]. A value of 0, or one above the entry count,
            // causes the index lookup to throw.
            MarkdownAlignmentFfi.entries[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: MarkdownAlignmentFfi) = 4UL

    override fun write(value: MarkdownAlignmentFfi, buf: ByteBuffer) {
        // The value is shifted by one, so the first entry is written as 1.
        buf.putInt(value.ordinal + 1)
    }
}
