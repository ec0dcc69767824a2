package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController

// Removes the member named by a RemoveMember confirm and returns the
// controller's result.
internal suspend fun removeMemberConfirmed(controller: ConversationController, confirm: DetailsConfirm): Boolean {
    // The unchecked cast throws ClassCastException for any other DetailsConfirm variant, so
    // callers must pass RemoveMember.
    val member = (confirm as DetailsConfirm.RemoveMember).member
    return controller.removeMember(member)
}
