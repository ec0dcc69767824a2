package dev.ipf.marmotkit

/**
 * The declined group's record and the summary of what was sent to decline it.
 */
data class GroupInviteDeclineResultFfi(
    var group: AppGroupRecordFfi,
    var summary: SendSummaryFfi,
) {
    /**
     * The empty companion allows extension members on GroupInviteDeclineResultFfi.Companion.
     */
    companion object
}
