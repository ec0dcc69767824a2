/*
 * Encodes MarkdownAutolinkKindFfi as a four-byte integer holding its ordinal plus one. Reading
 * reverses this.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMarkdownAutolinkKindFfi: FfiConverterRustBuffer<MarkdownAutolinkKindFfi> {
    override fun read(buf: ByteBuffer) =
        try {
            // Subtracting one undoes the shift from write. For example, 2 maps to entries[1],
            // while 0 falls outside the range and is reported as a RuntimeException.
            MarkdownAutolinkKindFfi.entries[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: MarkdownAutolinkKindFfi) = 4UL

    override fun write(value: MarkdownAutolinkKindFfi, buf: ByteBuffer) {
        // The wire numbering starts at 1, not 0.
        buf.putInt(value.ordinal + 1)
    }
}
