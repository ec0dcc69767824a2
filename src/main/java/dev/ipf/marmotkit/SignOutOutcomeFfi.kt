/*
 * Groups the count of deleted key packages, a list of relay failures and a local cleanup report.
 */
package dev.ipf.marmotkit

public data class SignOutOutcomeFfi(
    var keyPackagesDeleted: kotlin.UInt,
    var keyPackageFailures: List<RelayFailureFfi>,
    var localCleanup: LocalCleanupReportFfi,
) {
    companion object
}
