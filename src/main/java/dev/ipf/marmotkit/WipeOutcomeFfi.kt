/*
 * Holds the counts and failure lists from a wipe, plus the local cleanup report.
 */
package dev.ipf.marmotkit

data class WipeOutcomeFfi (
    var `groupsLeft`: kotlin.UInt, 
    var `groupLeaveFailures`: List<GroupLeaveFailureFfi>, 
    var `keyPackagesDeleted`: kotlin.UInt, 
    var `keyPackageFailures`: List<RelayFailureFfi>, 
    var `localCleanup`: LocalCleanupReportFfi ) {
    companion object
}
