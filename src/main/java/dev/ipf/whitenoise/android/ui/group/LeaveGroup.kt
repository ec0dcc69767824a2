/*
 * Leaves the group named in a Leave confirmation; any other confirm variant makes the cast throw
 * ClassCastException.
 */
package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun leaveGroup(controller: ConversationController, confirm: DetailsConfirm): Boolean {
    val leave = confirm as DetailsConfirm.Leave
    return controller.leaveGroup(leave.groupName)
}
