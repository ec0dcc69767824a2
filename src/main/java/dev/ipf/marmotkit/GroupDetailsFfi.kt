package dev.ipf.marmotkit

/**
 * A group record together with the details of each member.
 */
data class GroupDetailsFfi(
    var group: AppGroupRecordFfi,
    var members: List<GroupMemberDetailsFfi>,
) {
    /**
     * The empty companion allows extension members on GroupDetailsFfi.Companion.
     */
    companion object
}
