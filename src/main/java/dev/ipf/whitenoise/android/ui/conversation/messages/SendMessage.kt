/*
 * Suspends while the controller sends the text, passing onAccepted to it unchanged.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import dev.ipf.whitenoise.android.state.ConversationController

private suspend fun sendMessage(
    controller: ConversationController,
    text: String,
    onAccepted: () -> Unit,
) {
    controller.send(text, onAccepted)
}
