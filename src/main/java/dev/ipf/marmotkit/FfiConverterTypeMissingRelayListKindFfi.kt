/*
 * Encodes MissingRelayListKindFfi as a 4-byte integer equal to its ordinal plus one, so the first
 * entry is written as 1.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMissingRelayListKindFfi: FfiConverterRustBuffer<MissingRelayListKindFfi> {
    override fun read(buf: ByteBuffer) = try {
        // Reading 0, or a number above the entry count, falls outside entries and becomes a
        // RuntimeException.
        MissingRelayListKindFfi.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: MissingRelayListKindFfi) = 4UL

    override fun write(value: MissingRelayListKindFfi, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
