/*
 * Carries one update outcome: an enabled flag, the per-upload results and an optional reason for
 * skipping.
 */
package dev.ipf.marmotkit

data class AuditLogTrackerUpdateResultFfi (
    var `enabled`: kotlin.Boolean, 
    var `uploaded`: List<AuditLogUploadResultFfi>, 
    var `skippedReason`: kotlin.String?, 
) {
    companion object
}
