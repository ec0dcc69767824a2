/*
 * Callback that replaces the whole shared selection with the ids enterChatListSelection returns
 * for this item, dropping any earlier selection.
 */
package dev.ipf.whitenoise.android.ui.chats

import androidx.compose.runtime.snapshots.SnapshotStateSet

import dev.ipf.whitenoise.android.state.ChatListItem

internal class EnterSelectionAction(
    private val selectedChatIds: SnapshotStateSet<String>,
    private val item: ChatListItem,
) : () -> Unit {
    override fun invoke() {
        selectedChatIds.clear()
        selectedChatIds.addAll(enterChatListSelection(item.id))
    }
}
