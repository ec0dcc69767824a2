/*
 * Encodes NotificationCollectionStatusFfi as a 4-byte integer equal to its ordinal plus one, so
 * the first entry is written as 1.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeNotificationCollectionStatusFfi: FfiConverterRustBuffer<NotificationCollectionStatusFfi> {
    override fun read(buf: ByteBuffer) = try {
        // A read of 0, or of a number past the last entry, indexes out of range and is rethrown as
        // a RuntimeException.
        NotificationCollectionStatusFfi.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: NotificationCollectionStatusFfi) = 4UL

    override fun write(value: NotificationCollectionStatusFfi, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
