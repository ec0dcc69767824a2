/*
 * Reads and writes AuditLogTrackerConfigFfi as an optional endpoint string, an optional
 * authorization bearer token string and an upload source, each through its own converter. The two
 * optional strings come first and side by side. Swapping them in only one of read or write would
 * quietly exchange the endpoint and the token.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeAuditLogTrackerConfigFfi : FfiConverterRustBuffer<AuditLogTrackerConfigFfi> {
    override fun read(buf: ByteBuffer): AuditLogTrackerConfigFfi {
        return AuditLogTrackerConfigFfi(
            endpoint = FfiConverterOptionalString.read(buf),
            authorizationBearerToken = FfiConverterOptionalString.read(buf),
            source = FfiConverterTypeAuditLogUploadSourceFfi.read(buf),
        )
    }

    override fun allocationSize(value: AuditLogTrackerConfigFfi) = (
            FfiConverterOptionalString.allocationSize(value.endpoint) +
            FfiConverterOptionalString.allocationSize(value.authorizationBearerToken) +
            FfiConverterTypeAuditLogUploadSourceFfi.allocationSize(value.source)
    )

    override fun write(value: AuditLogTrackerConfigFfi, buf: ByteBuffer) {
            FfiConverterOptionalString.write(value.endpoint, buf)
            FfiConverterOptionalString.write(value.authorizationBearerToken, buf)
            FfiConverterTypeAuditLogUploadSourceFfi.write(value.source, buf)
    }
}
