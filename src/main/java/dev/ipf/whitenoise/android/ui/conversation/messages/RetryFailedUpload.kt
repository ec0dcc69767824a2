/*
 * Retries a failed upload through the controller's general retryFailedSend, suspending until it
 * returns.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage

private suspend fun retryFailedUpload(
    controller: ConversationController,
    message: TimelineMessage,
) {
    controller.retryFailedSend(message)
}
