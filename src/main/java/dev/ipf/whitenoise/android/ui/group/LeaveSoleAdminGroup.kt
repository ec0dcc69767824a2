/*
 * Transfers admin to the chosen member, then leaves the group; if either step fails, it returns
 * false.
 */
package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun leaveSoleAdminGroup(controller: ConversationController, confirm: DetailsConfirm): Boolean {
    val transferConfirm = confirm as DetailsConfirm.LeaveSoleAdminTransfer
    // A failed transfer returns here, so leaving is never attempted.
    if (!controller.transferAdmin(transferConfirm.newAdmin)) return false
    return controller.leaveGroup(transferConfirm.groupName)
}
