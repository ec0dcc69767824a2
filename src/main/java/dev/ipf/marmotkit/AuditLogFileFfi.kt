/*
 * Describes one audit log file; modifiedAtMs is nullable, unlike the other fields.
 */
package dev.ipf.marmotkit

data class AuditLogFileFfi(
    var `accountRef`: kotlin.String,
    var `path`: kotlin.String,
    var `fileName`: kotlin.String,
    var `sizeBytes`: kotlin.ULong,
    var `modifiedAtMs`: kotlin.ULong?,
) {
    companion object
}
