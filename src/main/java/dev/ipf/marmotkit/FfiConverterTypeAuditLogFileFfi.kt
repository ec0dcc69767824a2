/*
 * Reads and writes AuditLogFileFfi as three strings (accountRef, path, fileName), a ULong size and
 * an optional ULong modification time, each through its own converter and in that order. Read,
 * write and allocationSize must keep the same field order, because each converter reads from
 * wherever the previous one stopped.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAuditLogFileFfi : FfiConverterRustBuffer<AuditLogFileFfi> {
    override fun read(buf: ByteBuffer): AuditLogFileFfi {
        return AuditLogFileFfi(
            accountRef = FfiConverterString.read(buf),
            path = FfiConverterString.read(buf),
            fileName = FfiConverterString.read(buf),
            sizeBytes = FfiConverterULong.read(buf),
            modifiedAtMs = FfiConverterOptionalULong.read(buf),
        )
    }

    override fun allocationSize(value: AuditLogFileFfi) = (
            FfiConverterString.allocationSize(value.accountRef) +
            FfiConverterString.allocationSize(value.path) +
            FfiConverterString.allocationSize(value.fileName) +
            FfiConverterULong.allocationSize(value.sizeBytes) +
            FfiConverterOptionalULong.allocationSize(value.modifiedAtMs)
    )

    override fun write(value: AuditLogFileFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.accountRef, buf)
            FfiConverterString.write(value.path, buf)
            FfiConverterString.write(value.fileName, buf)
            FfiConverterULong.write(value.sizeBytes, buf)
            // modifiedAtMs is written last with the optional converter, matching its place at the
            // end of read.
            FfiConverterOptionalULong.write(value.modifiedAtMs, buf)
    }
}
