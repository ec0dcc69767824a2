/*
 * Lists the group-management actions that need confirmation as a sealed set, so a when over them
 * can cover every case without an else branch; each variant carries a member record, a group name,
 * both, or nothing.
 */
package dev.ipf.whitenoise.android.ui.group

import dev.ipf.marmotkit.AppGroupMemberRecordFfi

/** A group-management action awaiting confirmation. */
internal sealed class DetailsConfirm {
    data class RemoveMember(val member: AppGroupMemberRecordFfi) : DetailsConfirm()
    data class TransferAdmin(val member: AppGroupMemberRecordFfi) : DetailsConfirm()
    data class StepDownAdmin(val member: AppGroupMemberRecordFfi) : DetailsConfirm()
    /**
     * Holds no data, so one shared instance serves every use.
     */
    data object StepDownSoleAdmin : DetailsConfirm()
    data class LeaveSoleAdmin(val groupName: String) : DetailsConfirm()
    data class LeaveSoleAdminTransfer(
        val groupName: String,
        val newAdmin: AppGroupMemberRecordFfi,
    ) : DetailsConfirm()
    data class LeaveSoleMember(val groupName: String) : DetailsConfirm()
    data class Leave(val groupName: String) : DetailsConfirm()
}
