/*
 * Disposal handler that detaches the conversation controller from the app state and then clears it
 * when its effect leaves composition.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.DisposableEffectResult

import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

/** `onDispose { appState.detachConversationController(controller); controller.onCleared() }` seam. */
internal class DetachControllerOnDispose(
    private val appState: WhiteNoiseAppState,
    private val controller: ConversationController,
) : DisposableEffectResult {
    override fun dispose() {
        appState.detachConversationController(controller)
        // Called only after detaching from the app state.
        controller.onCleared()
    }
}
