/*
 * Declines the invite and navigates back only when declineInvite returns true.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

private suspend fun ConversationController.declineInviteFromConversation(onBack: () -> Unit) {
    if (declineInvite()) onBack()
}
