/*
 * Carries a single stillRecording flag as the result of an audit log delete.
 */
package dev.ipf.marmotkit

data class AuditLogDeleteResultFfi(
    var `stillRecording`: kotlin.Boolean,
) {
    companion object
}
