/*
 * Callback that toggles this item's id in the shared selection using toggleChatListSelection.
 */
package dev.ipf.whitenoise.android.ui.chats

import androidx.compose.runtime.snapshots.SnapshotStateSet

import dev.ipf.whitenoise.android.state.ChatListItem

internal class ToggleSelectionAction(
    private val selectedChatIds: SnapshotStateSet<String>,
    private val item: ChatListItem,
) : () -> Unit {
    override fun invoke() {
        // This is computed before clearing, since the toggle reads the live set.
        val updated = toggleChatListSelection(selectedChatIds, item.id)
        selectedChatIds.clear()
        selectedChatIds.addAll(updated)
    }
}
