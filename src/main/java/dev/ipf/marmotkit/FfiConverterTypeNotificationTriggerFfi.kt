/*
 * Encodes NotificationTriggerFfi as a 4-byte integer equal to its ordinal plus one, so the first
 * entry is written as 1.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeNotificationTriggerFfi: FfiConverterRustBuffer<NotificationTriggerFfi> {
    override fun read(buf: ByteBuffer) = try {
        // Reading 0, or a number above the entry count, leaves the entries range and is rethrown
        // as a RuntimeException.
        NotificationTriggerFfi.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: NotificationTriggerFfi) = 4UL

    override fun write(value: NotificationTriggerFfi, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
