/*
 * Converts AuditLogUploadResultFfi to and from the byte buffer. It hands path, status and
 * bytesSent to each field type's converter in one fixed order, and that order is the whole layout.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAuditLogUploadResultFfi: FfiConverterRustBuffer<AuditLogUploadResultFfi> {
    override fun read(buf: ByteBuffer): AuditLogUploadResultFfi {
        return AuditLogUploadResultFfi(
            FfiConverterString.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: AuditLogUploadResultFfi) = (
            FfiConverterString.allocationSize(value.`path`)
            + FfiConverterUShort.allocationSize(value.`status`)
            + FfiConverterULong.allocationSize(value.`bytesSent`)
    )

    /**
     * Writes in the same order that read consumes. A written value therefore reads back with each
     * field in place, and reordering either side shifts every later field.
     */
    override fun write(value: AuditLogUploadResultFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.`path`, buf)
            FfiConverterUShort.write(value.`status`, buf)
            FfiConverterULong.write(value.`bytesSent`, buf)
    }
}
