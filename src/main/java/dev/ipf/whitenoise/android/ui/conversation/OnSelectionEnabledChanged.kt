/*
 * Reacts when a message bubble turns text selection on or off, writing through Compose
 * MutableState delegates that the conversation screen also reads. Enabling selection closes any
 * open action menu, marks this message as the one being selected and clears the stored bubble
 * bounds until new ones are reported.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

import dev.ipf.whitenoise.android.state.TimelineMessage

internal class OnSelectionEnabledChanged(
    private val item: TimelineMessage,
    private val openActionMenuIdDelegate: MutableState<String?>,
    private val textSelectionMessageIdDelegate: MutableState<String?>,
    private val textSelectionBubbleBoundsDelegate: MutableState<Rect?>,
) : (Boolean) -> Unit {
    private var openActionMenuId: String? by openActionMenuIdDelegate
    private var textSelectionMessageId: String? by textSelectionMessageIdDelegate
    private var textSelectionBubbleBounds: Rect? by textSelectionBubbleBoundsDelegate

    override fun invoke(enabled: Boolean) {
        val messageId = item.record.messageIdHex
        if (enabled) {
            openActionMenuId = null
            textSelectionMessageId = messageId
            textSelectionBubbleBounds = null
        } else if (textSelectionMessageId == messageId) {
            clearTextSelection()
        }
    }

    private fun clearTextSelection() {
        textSelectionMessageId = null
        textSelectionBubbleBounds = null
    }
}
