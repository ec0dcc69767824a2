package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.ui.platform.ClipboardManager
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

/**
 * Bundles the copy arguments into one callable so the message body, clipboard and menu callback
 * travel together as a plain action.
 */
private class CopyMessageTextAction(
    private val clipboard: ClipboardManager,
    private val displayedBody: String,
    private val appState: WhiteNoiseAppState,
    private val onActionMenuOpenChange: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        copyMessageText(clipboard, displayedBody, appState, onActionMenuOpenChange)
    }
}
