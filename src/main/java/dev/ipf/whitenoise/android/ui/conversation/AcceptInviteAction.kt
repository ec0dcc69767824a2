/*
 * Turns accepting a conversation invite into a no-argument callback that runs
 * controller.acceptInvite through the app state's launchMutation.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal class AcceptInviteAction(
    private val appState: WhiteNoiseAppState,
    private val controller: ConversationController,
) : () -> Unit {
    override fun invoke() {
        appState.launchMutation { controller.acceptInvite() }
    }
}
