/*
 * Pairs an on/off flag for audit logging with its data mode.
 */
package dev.ipf.marmotkit

data class AuditLogSettingsFfi(
    var `enabled`: kotlin.Boolean,
    var `dataMode`: AuditDataModeFfi,
) {
    companion object
}
