/*
 * Leaves the group named in a LeaveSoleMember confirmation and returns the controller's result.
 */
package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun leaveSoleMemberGroup(controller: ConversationController, confirm: DetailsConfirm): Boolean {
    // Any other confirm variant makes this cast throw.
    val groupConfirm = confirm as DetailsConfirm.LeaveSoleMember
    return controller.leaveGroup(groupConfirm.groupName)
}
