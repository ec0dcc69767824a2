/*
 * Wraps clearing of the shared selected-chat id set as a no-argument callback object.
 */
package dev.ipf.whitenoise.android.ui.chats

import androidx.compose.runtime.snapshots.SnapshotStateSet

internal class ClearSelectionAction(
    private val selectedChatIds: SnapshotStateSet<String>,
) : () -> Unit {
    override fun invoke() = clearSelection(selectedChatIds)
}
