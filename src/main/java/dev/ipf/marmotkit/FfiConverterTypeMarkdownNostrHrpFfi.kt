/*
 * Encodes the hrp enum as a four-byte int holding its ordinal plus one.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMarkdownNostrHrpFfi : FfiConverterRustBuffer<MarkdownNostrHrpFfi> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 1 picks entries[0]; a tag of 0 or one past the last entry throws and is
        // rewrapped below.
        MarkdownNostrHrpFfi.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: MarkdownNostrHrpFfi) = 4UL

    override fun write(value: MarkdownNostrHrpFfi, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
