package dev.ipf.whitenoise.android.ui.navigation

import androidx.compose.runtime.DisposableEffectResult

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

/**
 * Clears the active conversation when the conversation screen leaves the composition.
 */
class ActiveConversationDisposable(
    private val appState: WhiteNoiseAppState,
) : DisposableEffectResult {
    override fun dispose() {
        appState.clearActiveConversation()
    }
}
