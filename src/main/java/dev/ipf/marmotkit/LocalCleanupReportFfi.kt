package dev.ipf.marmotkit

/**
 * Whether local data cleanup completed; reason explains an incomplete cleanup.
 */
data class LocalCleanupReportFfi(
    var completed: Boolean,
    var reason: String?,
) {
    /**
     * The empty companion allows extension members on LocalCleanupReportFfi.Companion.
     */
    companion object
}
