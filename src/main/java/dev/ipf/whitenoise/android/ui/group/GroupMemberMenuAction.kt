/*
 * Lists the four admin and membership actions offered for a group member.
 */
package dev.ipf.whitenoise.android.ui.group

enum class GroupMemberMenuAction {
    GrantAdmin,
    RevokeAdmin,
    RemoveMember,
    StepDownAsAdmin,
}
