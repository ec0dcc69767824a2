/*
 * Promotes or demotes a target member as admin in the controller's group, applies the returned
 * mutation details to the controller, then shows a matching toast.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.R

internal class SetMemberAdminAction(
    private val admin: Boolean,
    private val controller: ConversationController,
    private val account: String,
    private val target: String,
) {
    suspend operator fun invoke() {
        if (admin) {
            val result = controller.appState.marmotIo { it.promoteAdminDetailed(account, controller.group.groupIdHex, target) }
            // Applying the details first means the toast appears only after controller state
            // reflects the change.
            controller.applyMutationDetails(account, result.details)
            controller.appState.present(R.string.toast_admin_added)
        } else {
            val result = controller.appState.marmotIo { it.demoteAdminDetailed(account, controller.group.groupIdHex, target) }
            controller.applyMutationDetails(account, result.details)
            controller.appState.present(R.string.toast_admin_removed)
        }
    }
}
