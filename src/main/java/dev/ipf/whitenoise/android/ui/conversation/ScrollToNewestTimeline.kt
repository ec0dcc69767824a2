/*
 * Animates the timeline list to the item picked for a jump-to-newest action, which depends on the
 * unread count, the read anchor and what is already on screen.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.ipf.whitenoise.android.state.TimelineMessage

internal suspend fun scrollToNewestTimeline(
    renderedTimeline: List<TimelineMessage>,
    listState: LazyListState,
    olderHeaderCount: Int,
    bottomTimelineIndex: Int,
    unreadIncomingCount: State<Int>,
    readAnchorMessageId: MutableState<String?>,
) {
    // Both state values are read before the suspending scroll, so the target is worked out from
    // one snapshot.
    val unreadCount = unreadIncomingCount.value
    val anchorId = readAnchorMessageId.value
    val timelineMessageIds = renderedTimeline.map { it.record.messageIdHex }
    // Only the indexes currently laid out are passed, which tells the target function which items
    // are already visible.
    val visibleTimelineIndexes = listState.layoutInfo.visibleItemsInfo
        .map { it.index }
        .toSet()
    val targetIndex = conversationJumpToNewestTargetListIndex(
        unreadCount,
        anchorId,
        timelineMessageIds,
        visibleTimelineIndexes,
        olderHeaderCount,
        bottomTimelineIndex,
    )
    // The result goes straight to animateScrollToItem, so it is a LazyList index that counts the
    // older-header items and not a position in renderedTimeline.
    listState.animateScrollToItem(targetIndex)
}
