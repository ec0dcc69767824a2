/*
 * Wraps markdown-link copying as a one-argument function object: each call passes the received
 * URL, along with the captured clipboard, app state and menu callback, to copyMarkdownLink.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.ui.platform.ClipboardManager
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal class CopyMarkdownLinkAction(
    private val clipboard: ClipboardManager,
    private val appState: WhiteNoiseAppState,
    private val onActionMenuOpenChange: (Boolean) -> Unit,
) : (String) -> Unit {
    override fun invoke(url: String) {
        copyMarkdownLink(clipboard, appState, onActionMenuOpenChange, url)
    }
}
