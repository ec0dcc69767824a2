/*
 * Serializes a NotificationUserFfi record as three consecutive fields: a required string, then two
 * optional strings. read, write and allocationSize must all walk the fields in that same order, or
 * every later field would be decoded from the wrong bytes.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeNotificationUserFfi: FfiConverterRustBuffer<NotificationUserFfi> {
    override fun read(buf: ByteBuffer): NotificationUserFfi {
        return NotificationUserFfi(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: NotificationUserFfi) = (
            FfiConverterString.allocationSize(value.accountIdHex) +
            FfiConverterOptionalString.allocationSize(value.displayName) +
            FfiConverterOptionalString.allocationSize(value.pictureUrl)
    )

    override fun write(value: NotificationUserFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.accountIdHex, buf)
        FfiConverterOptionalString.write(value.displayName, buf)
        FfiConverterOptionalString.write(value.pictureUrl, buf)
    }
}
