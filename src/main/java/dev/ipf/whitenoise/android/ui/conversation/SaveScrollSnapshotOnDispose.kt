package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.state.ConversationController

/**
 * `onDispose` seam: projects the leaving conversation's scroll snapshot and
 * hands it to [onSaveScrollSnapshot].
 */
internal class SaveScrollSnapshotOnDispose(
    private val controller: ConversationController,
    private val listState: LazyListState,
    private val onSaveScrollSnapshot: (ConversationScrollSnapshot) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Project the visible (non-edit) list when capturing what the reader
        // was looking at. The top-loader row, when present, shifts real
        // indices down by one.
        val messages = controller.timeline.filter { !MessageProjector.isEdit(it.record) }
        // The loader row shows while older pages exist or are loading, matching how the list is
        // laid out.
        val topLoaderVisible = controller.hasMoreBefore || controller.isLoadingOlder
        val messageOffset = if (topLoaderVisible) 1 else 0
        // One row precedes the messages, plus the loader when shown; e.g. first visible index 5
        // with the loader gives message 3.
        val anchorIndex = listState.firstVisibleItemIndex - 1 - messageOffset
        // A negative or out-of-range index yields no anchor, and the snapshot then carries null
        // ids.
        val anchorMessage = messages.getOrNull(anchorIndex)
        onSaveScrollSnapshot(
            conversationScrollSnapshotOnLeave(
                firstVisibleItemIndex = listState.firstVisibleItemIndex,
                firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset,
                nearBottom = listState.isNearBottom(messages.size, topLoaderVisible),
                anchorMessageId = anchorMessage?.id,
                anchorMessageIdHex = anchorMessage?.record?.messageIdHex,
            ),
        )
    }
}
