/*
 * Declines a conversation invite inside launchMutation and then navigates away with onBack.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal class DeclineInviteAction(
    private val appState: WhiteNoiseAppState,
    private val controller: ConversationController,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        appState.launchMutation {
            val result = controller.declineInvite()
            // onBack runs only if declineInvite returns true, so a failed decline keeps the user
            // on the invite screen.
            if (result) {
                onBack()
            }
        }
    }
}
