/*
 * Serializes LocalCleanupReportFfi as a boolean followed by an optional string, in that order for
 * reading, sizing and writing.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeLocalCleanupReportFfi: FfiConverterRustBuffer<LocalCleanupReportFfi> {
    override fun read(buf: ByteBuffer): LocalCleanupReportFfi {
        // Here the read order is completed first, then reason.
        return LocalCleanupReportFfi(
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: LocalCleanupReportFfi) = (
            FfiConverterBoolean.allocationSize(value.`completed`) +
            FfiConverterOptionalString.allocationSize(value.`reason`)
    )

    /**
     * This writes in the same order that read consumes.
     */
    override fun write(value: LocalCleanupReportFfi, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.`completed`, buf)
            FfiConverterOptionalString.write(value.`reason`, buf)
    }
}
