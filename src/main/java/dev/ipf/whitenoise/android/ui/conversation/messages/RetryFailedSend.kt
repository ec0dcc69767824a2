/*
 * Passes the failed timeline message to the controller's retryFailedSend and suspends until that
 * call returns.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage

private suspend fun retryFailedSend(
    controller: ConversationController,
    message: TimelineMessage,
) {
    controller.retryFailedSend(message)
}
