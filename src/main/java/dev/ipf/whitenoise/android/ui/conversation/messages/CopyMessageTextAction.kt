/*
 * Holds a clipboard, the displayed message body, the app state and the menu callback, and on
 * invocation passes them unchanged to copyMessageText. Implementing () -> Unit lets it be passed
 * wherever a no-argument callback is expected.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.ui.platform.ClipboardManager
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal class CopyMessageTextAction(
    private val clipboard: ClipboardManager,
    private val displayedBody: String,
    private val appState: WhiteNoiseAppState,
    private val onActionMenuOpenChange: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        copyMessageText(
            clipboard = clipboard,
            displayedBody = displayedBody,
            appState = appState,
            onActionMenuOpenChange = onActionMenuOpenChange,
        )
    }
}
