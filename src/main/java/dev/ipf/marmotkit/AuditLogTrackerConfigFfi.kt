/*
 * Holds a mutable tracker configuration: an optional endpoint and bearer token, plus a required
 * upload source.
 */
package dev.ipf.marmotkit

data class AuditLogTrackerConfigFfi (
    var `endpoint`: kotlin.String?, 
    var `authorizationBearerToken`: kotlin.String?, 
    var `source`: AuditLogUploadSourceFfi, 
) {
    companion object
}
