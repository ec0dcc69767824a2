/*
 * Moves AuditLogUploadSourceFfi across the buffer as three optional strings: deviceLabel, platform
 * and appVersion. Each goes through the optional-string converter, so a null field is still passed
 * along and keeps its place in the sequence.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAuditLogUploadSourceFfi: FfiConverterRustBuffer<AuditLogUploadSourceFfi> {
    override fun read(buf: ByteBuffer): AuditLogUploadSourceFfi {
        // The values are passed to the constructor by position. The read order must therefore
        // match both the constructor's parameter order and the write order below, since all three
        // share one type and a swap would not fail.
        return AuditLogUploadSourceFfi(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: AuditLogUploadSourceFfi) = (
            FfiConverterOptionalString.allocationSize(value.`deviceLabel`)
            + FfiConverterOptionalString.allocationSize(value.`platform`)
            + FfiConverterOptionalString.allocationSize(value.`appVersion`)
    )

    override fun write(value: AuditLogUploadSourceFfi, buf: ByteBuffer) {
            FfiConverterOptionalString.write(value.`deviceLabel`, buf)
            FfiConverterOptionalString.write(value.`platform`, buf)
            FfiConverterOptionalString.write(value.`appVersion`, buf)
    }
}
