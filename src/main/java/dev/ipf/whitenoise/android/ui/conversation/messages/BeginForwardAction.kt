/*
 * Wraps a forward request as a no-argument callback: it holds the message body, the menu-open
 * callback and the sheet state, and passes all three to beginForward when invoked.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.runtime.MutableState

internal class BeginForwardAction(
    private val forwardBody: String,
    private val onActionMenuOpenChange: (Boolean) -> Unit,
    private val forwardSheetOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        beginForward(
            forwardBody = forwardBody,
            onActionMenuOpenChange = onActionMenuOpenChange,
            forwardSheetOpen = forwardSheetOpen,
        )
    }
}
