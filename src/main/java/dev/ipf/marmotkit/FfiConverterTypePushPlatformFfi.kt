/*
 * Encodes PushPlatformFfi as a four-byte int of its ordinal plus one, so the first entry is
 * written as 1 and read maps it back to entries[0].
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypePushPlatformFfi: FfiConverterRustBuffer<PushPlatformFfi> {
    override fun read(buf: ByteBuffer) = try {
        PushPlatformFfi.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: PushPlatformFfi) = 4UL

    override fun write(value: PushPlatformFfi, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
