/*
 * Pairs a group's hex identifier with the reason it was quarantined.
 */
package dev.ipf.marmotkit

data class AppQuarantinedGroupFfi(
    var `groupIdHex`: kotlin.String,
    var `reason`: AppGroupHydrationQuarantineReasonFfi,
) {
    companion object
}
