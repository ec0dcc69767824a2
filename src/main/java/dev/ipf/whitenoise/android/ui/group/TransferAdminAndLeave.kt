/*
 * Hands the admin role to the chosen member, then leaves the group under leaveName.
 */
package dev.ipf.whitenoise.android.ui.group

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.whitenoise.android.state.ConversationController

suspend fun transferAdminAndLeave(
    controller: ConversationController,
    member: AppGroupMemberRecordFfi,
    leaveName: String,
): Boolean {
    // If the admin transfer fails, the member never leaves the group.
    if (!controller.transferAdmin(member)) return false
    return controller.leaveGroup(leaveName)
}
