/*
 * Saves the on-screen bounds reported by a message bubble into shared Compose state, but only for
 * the message that currently owns text selection.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

import dev.ipf.whitenoise.android.state.TimelineMessage

internal class OnTextSelectionBoundsChanged(
    private val item: TimelineMessage,
    private val textSelectionMessageIdDelegate: MutableState<String?>,
    private val textSelectionBubbleBoundsDelegate: MutableState<Rect?>,
) : (Rect?) -> Unit {
    private val textSelectionMessageId: String? by textSelectionMessageIdDelegate
    private var textSelectionBubbleBounds: Rect? by textSelectionBubbleBoundsDelegate

    override fun invoke(bounds: Rect?) {
        // Bubbles that are not selected cannot overwrite the bounds, and a null value clears them
        // for the selected message.
        if (textSelectionMessageId == item.record.messageIdHex) {
            textSelectionBubbleBounds = bounds
        }
    }
}
