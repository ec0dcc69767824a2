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

/**
 * The shell's onDispose body: once the shell leaves (sign-out of the last account, activity
 * gone), no conversation counts as open any more, so its notifications are posted again.
 */
fun releaseAppState(appState: WhiteNoiseAppState) {
    ActiveConversationDisposable(appState).dispose()
}
