/*
 * Encodes NotificationWakeSourceFfi as a four-byte int equal to its ordinal plus one. read
 * reverses this, so an incoming 0 or a value past the last entry fails with a RuntimeException.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeNotificationWakeSourceFfi: FfiConverterRustBuffer<NotificationWakeSourceFfi> {
    override fun read(buf: ByteBuffer) = try {
        NotificationWakeSourceFfi.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: NotificationWakeSourceFfi) = 4UL

    override fun write(value: NotificationWakeSourceFfi, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
