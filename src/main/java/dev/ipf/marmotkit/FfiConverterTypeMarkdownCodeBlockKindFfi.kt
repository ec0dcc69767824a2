/*
 * Encodes a MarkdownCodeBlockKindFfi as its ordinal plus one, in 4 bytes, so tag 1 is the first
 * constant.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMarkdownCodeBlockKindFfi : FfiConverterRustBuffer<MarkdownCodeBlockKindFfi> {
    override fun read(buf: ByteBuffer) = try {
        // A tag outside 1..values().size, including 0 (index -1), throws into the catch below.
        MarkdownCodeBlockKindFfi.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: MarkdownCodeBlockKindFfi) = 4UL

    override fun write(value: MarkdownCodeBlockKindFfi, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
