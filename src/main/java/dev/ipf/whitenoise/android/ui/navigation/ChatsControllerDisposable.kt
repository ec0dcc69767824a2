package dev.ipf.whitenoise.android.ui.navigation

import androidx.compose.runtime.DisposableEffectResult

import dev.ipf.whitenoise.android.state.ChatsController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

/**
 * Detaches the chats controller from the app state and clears it
 * when the effect leaves the composition.
 */
class ChatsControllerDisposable(
    private val appState: WhiteNoiseAppState,
    private val chatsController: ChatsController,
) : DisposableEffectResult {
    /**
     * Detach comes first so the app state stops reaching the controller before it is cleared.
     */
    override fun dispose() {
        // Null here means no chats controller is attached.
        appState.attachChatsController(null)
        chatsController.onCleared()
    }
}

/** The shell's onDispose body for its chats controller: runs [ChatsControllerDisposable]. */
fun disposeChatsController(appState: WhiteNoiseAppState, chatsController: ChatsController) {
    ChatsControllerDisposable(appState, chatsController).dispose()
}
