package dev.ipf.whitenoise.android.ui.group

/**
 * Kinds of group change; SelfDemoteAdmin is kept apart from DemoteAdmin.
 */
private enum class GroupMutationAction {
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
