/*
 * Callback that hides one message for the current user by passing its hex message id to the
 * controller, called directly rather than through launchMutation.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage

internal class HideMessageForMeAction(
    private val controller: ConversationController,
    private val item: TimelineMessage,
) : () -> Unit {
    override fun invoke() {
        controller.hideMessageForMe(item.record.messageIdHex)
    }
}
