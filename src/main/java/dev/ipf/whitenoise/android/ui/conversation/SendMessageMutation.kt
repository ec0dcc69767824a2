/*
 * Suspending mutation that sends the given text through the controller and passes onAccepted on to
 * it.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

internal class SendMessageMutation(
    private val controller: ConversationController,
    private val text: String,
    private val onAccepted: () -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke() {
        controller.send(text, onAccepted)
    }
}
