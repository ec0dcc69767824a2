/*
 * Handles a message's action menu opening or closing: opening clears any active text selection and
 * marks this message's id as the open menu, and closing sets that id to null.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import dev.ipf.whitenoise.android.state.TimelineMessage

internal class OpenActionMenuCallback(
    private val item: TimelineMessage,
    private val textSelectionMessageId: MutableState<String?>,
    private val textSelectionBubbleBounds: MutableState<Rect?>,
    private val openActionMenuId: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(isOpen: Boolean) {
        // Only opening touches the text selection; closing leaves it as it is.
        if (isOpen) {
            clearTextSelection(textSelectionMessageId, textSelectionBubbleBounds)
        }
        openActionMenuId.value = if (isOpen) item.record.messageIdHex else null
    }
}
