/*
 * Packs a list of NotificationUpdateFfi into a buffer as an Int length prefix plus the elements
 * encoded one after another by FfiConverterTypeNotificationUpdateFfi, and unpacks it in the same
 * order; allocationSize gives the bytes that write needs.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeNotificationUpdateFfi: FfiConverterRustBuffer<List<NotificationUpdateFfi>> {
    override fun read(buf: ByteBuffer): List<NotificationUpdateFfi> {
        val len = buf.getInt()
        return List<NotificationUpdateFfi>(len) {
            FfiConverterTypeNotificationUpdateFfi.read(buf)
        }
    }

    override fun allocationSize(value: List<NotificationUpdateFfi>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeNotificationUpdateFfi.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<NotificationUpdateFfi>, buf: ByteBuffer) {
        // The count goes first because read needs it before it can decode any element, so an empty
        // list writes only these four bytes.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeNotificationUpdateFfi.write(it, buf)
        }
    }
}
