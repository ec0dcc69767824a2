/*
 * Lists the kinds of group change: profile, membership, admin roles, messages, archive, delete and
 * leave.
 */
package dev.ipf.whitenoise.android.ui.group

internal enum class GroupMutationAction {
    SaveProfile,
    InviteMember,
    RemoveMember,
    PromoteAdmin,
    DemoteAdmin,
    SelfDemoteAdmin,
    TransferAdmin,
    DisappearingMessages,
    Archive,
    Delete,
    Leave,
}
