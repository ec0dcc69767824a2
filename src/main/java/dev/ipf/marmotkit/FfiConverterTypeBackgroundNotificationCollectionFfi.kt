/*
 * Encodes BackgroundNotificationCollectionFfi as a status, a sequence of notification updates and
 * an optional error string, each through its own converter. allocationSize gives the byte count
 * that write will produce, and read consumes the three parts in the order write emits them.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeBackgroundNotificationCollectionFfi: FfiConverterRustBuffer<BackgroundNotificationCollectionFfi> {
    override fun read(buf: ByteBuffer): BackgroundNotificationCollectionFfi {
        return BackgroundNotificationCollectionFfi(
            FfiConverterTypeNotificationCollectionStatusFfi.read(buf),
            FfiConverterSequenceTypeNotificationUpdateFfi.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Sums the three parts. The reserved size therefore grows with the notification sequence, and
     * an absent error still counts whatever its optional converter reports.
     */
    override fun allocationSize(value: BackgroundNotificationCollectionFfi) = (
            FfiConverterTypeNotificationCollectionStatusFfi.allocationSize(value.`status`)
            + FfiConverterSequenceTypeNotificationUpdateFfi.allocationSize(value.`notifications`)
            + FfiConverterOptionalString.allocationSize(value.`error`)
    )

    override fun write(value: BackgroundNotificationCollectionFfi, buf: ByteBuffer) {
            FfiConverterTypeNotificationCollectionStatusFfi.write(value.`status`, buf)
            FfiConverterSequenceTypeNotificationUpdateFfi.write(value.`notifications`, buf)
            FfiConverterOptionalString.write(value.`error`, buf)
    }
}
