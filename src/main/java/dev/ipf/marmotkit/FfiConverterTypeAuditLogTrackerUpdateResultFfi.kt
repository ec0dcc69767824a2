/*
 * Reads and writes AuditLogTrackerUpdateResultFfi as an enabled boolean, a sequence of
 * AuditLogUploadResultFfi and an optional skippedReason string, in that order.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAuditLogTrackerUpdateResultFfi : FfiConverterRustBuffer<AuditLogTrackerUpdateResultFfi> {
    override fun read(buf: ByteBuffer): AuditLogTrackerUpdateResultFfi {
        return AuditLogTrackerUpdateResultFfi(
            enabled = FfiConverterBoolean.read(buf),
            uploaded = FfiConverterSequenceTypeAuditLogUploadResultFfi.read(buf),
            skippedReason = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The uploaded sequence's size depends on its elements, so the total changes with the number
     * and content of the upload results.
     */
    override fun allocationSize(value: AuditLogTrackerUpdateResultFfi) = (
            FfiConverterBoolean.allocationSize(value.enabled) +
            FfiConverterSequenceTypeAuditLogUploadResultFfi.allocationSize(value.uploaded) +
            FfiConverterOptionalString.allocationSize(value.skippedReason)
    )

    /**
     * The write order must match read, because the optional string is decoded only after the whole
     * sequence.
     */
    override fun write(value: AuditLogTrackerUpdateResultFfi, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.enabled, buf)
            FfiConverterSequenceTypeAuditLogUploadResultFfi.write(value.uploaded, buf)
            FfiConverterOptionalString.write(value.skippedReason, buf)
    }
}
