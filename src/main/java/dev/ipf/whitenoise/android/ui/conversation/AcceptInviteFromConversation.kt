/*
 * Extension that accepts the pending invite through the controller's acceptInvite.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

private suspend fun ConversationController.acceptInviteFromConversation() {
    acceptInvite()
}
