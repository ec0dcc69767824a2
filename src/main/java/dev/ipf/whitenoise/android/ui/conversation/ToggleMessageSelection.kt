/*
 * Toggles one message in or out of the batch selection map, which is keyed by hex message id. A
 * message that is already selected is removed.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.snapshots.SnapshotStateMap

import dev.ipf.whitenoise.android.state.TimelineMessage

internal class ToggleMessageSelection(
    private val item: TimelineMessage,
    private val selectedMessages: SnapshotStateMap<String, BatchMessageSelection>,
    private val selectableMessages: kotlin.collections.Map<String, BatchMessageSelection>,
) : () -> Unit {
    override fun invoke() {
        val messageId = item.record.messageIdHex
        if (selectedMessages.containsKey(messageId)) {
            selectedMessages.remove(messageId)
        } else {
            // A message with no entry in selectableMessages cannot be selected, so the toggle
            // returns without changing anything.
            val selection = selectableMessages[messageId] ?: return
            selectedMessages[messageId] = selection
        }
    }
}
