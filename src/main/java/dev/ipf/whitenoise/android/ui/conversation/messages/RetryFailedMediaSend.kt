/*
 * Suspends while the controller retries the failed timeline message; it uses the same
 * retryFailedSend call as plain sends.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage

private suspend fun retryFailedMediaSend(
    controller: ConversationController,
    message: TimelineMessage,
) {
    controller.retryFailedSend(message)
}
