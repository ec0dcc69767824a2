/*
 * Turns the controller's leave action into UI state: either the transfer-admin prompt flag or a
 * pending top-bar leave action.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.MutableState

import dev.ipf.whitenoise.android.core.LeaveAction
import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun ConversationController.handleLeaveAction(
    showTransferAdminFirst: MutableState<Boolean>,
    pendingTopBarLeaveAction: MutableState<LeaveAction?>,
) {
    when (val action = leaveAction()) {
        // A sole admin gets the transfer prompt instead, and pendingTopBarLeaveAction stays
        // unchanged.
        LeaveAction.SoleAdminMustTransfer -> showTransferAdminFirst.value = true
        LeaveAction.SoleMemberDeletesGroup,
        LeaveAction.Standard,
        -> pendingTopBarLeaveAction.value = action
    }
}
