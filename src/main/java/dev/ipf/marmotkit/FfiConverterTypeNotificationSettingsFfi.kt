/*
 * Serializes NotificationSettingsFfi as four fields in a fixed order: two strings, the account
 * reference and account id hex, followed by two booleans for local notifications and native push.
 * read, allocationSize and write each walk the fields in that same order, and the size is the sum
 * of each field's own size.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeNotificationSettingsFfi: FfiConverterRustBuffer<NotificationSettingsFfi> {
    override fun read(buf: ByteBuffer): NotificationSettingsFfi {
        return NotificationSettingsFfi(
            accountRef = FfiConverterString.read(buf),
            accountIdHex = FfiConverterString.read(buf),
            localNotificationsEnabled = FfiConverterBoolean.read(buf),
            nativePushEnabled = FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: NotificationSettingsFfi) = (
            FfiConverterString.allocationSize(value.accountRef)
            + FfiConverterString.allocationSize(value.accountIdHex)
            + FfiConverterBoolean.allocationSize(value.localNotificationsEnabled)
            + FfiConverterBoolean.allocationSize(value.nativePushEnabled)
    )

    /**
     * Changing this order without changing read to match would shift every later field.
     */
    override fun write(value: NotificationSettingsFfi, buf: ByteBuffer) {
        FfiConverterString.write(value.accountRef, buf)
        FfiConverterString.write(value.accountIdHex, buf)
        FfiConverterBoolean.write(value.localNotificationsEnabled, buf)
        FfiConverterBoolean.write(value.nativePushEnabled, buf)
    }
}
