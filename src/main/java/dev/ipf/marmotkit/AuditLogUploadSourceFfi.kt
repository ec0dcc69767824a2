/*
 * Describes the upload source with three optional strings, any of which may be null.
 */
package dev.ipf.marmotkit

data class AuditLogUploadSourceFfi (
    var `deviceLabel`: kotlin.String?, 
    var `platform`: kotlin.String?, 
    var `appVersion`: kotlin.String?, 
) {
    companion object
}
