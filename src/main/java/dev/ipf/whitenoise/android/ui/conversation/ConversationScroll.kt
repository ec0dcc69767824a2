package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.loadScrollNavigationTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Scroll position of a conversation kept across visits, and the list arithmetic of the timeline:
// row 0 is the conversation header, then the older-page loader while there are older pages, then
// the messages oldest first, so the newest message is the last row.

/** Where the reader was when leaving a conversation. */
data class ConversationScrollSnapshot(
    val firstVisibleItemIndex: Int,
    val firstVisibleItemScrollOffset: Int,
    val nearBottom: Boolean,
    val anchorMessageId: String?,
    val anchorMessageIdHex: String?,
)

/** The snapshot taken when leaving; anchored on the first visible message where there is one. */
fun conversationScrollSnapshotOnLeave(
    firstVisibleItemIndex: Int,
    firstVisibleItemScrollOffset: Int,
    nearBottom: Boolean,
    anchorMessageId: String?,
    anchorMessageIdHex: String?,
): ConversationScrollSnapshot = ConversationScrollSnapshot(
    firstVisibleItemIndex = firstVisibleItemIndex.coerceAtLeast(0),
    firstVisibleItemScrollOffset = firstVisibleItemScrollOffset.coerceAtLeast(0),
    nearBottom = nearBottom,
    anchorMessageId = anchorMessageId,
    anchorMessageIdHex = anchorMessageIdHex,
)

/** Snapshots are kept per account and group, so one group under two accounts keeps two positions. */
fun conversationScrollKey(accountRef: String?, groupIdHex: String): String = "${accountRef.orEmpty()}/$groupIdHex"

/** Rows before the first message: the header, and the older-page loader while it shows. */
internal fun olderHeaderCount(topLoaderVisible: Boolean): Int = if (topLoaderVisible) 2 else 1

/** How many rows from the end still count as "at the bottom". */
private const val NEAR_BOTTOM_ROWS = 2

/**
 * True when the newest message is on screen or within [NEAR_BOTTOM_ROWS] rows of it; an empty
 * conversation is always at the bottom.
 */
fun LazyListState.isNearBottom(messageCount: Int, topLoaderVisible: Boolean): Boolean {
    // An empty conversation has no newest row to measure against, so it always counts as at the
    // bottom.
    if (messageCount == 0) return true
    // For example, with the loader showing (two rows before the first message) and 5 messages, the
    // newest message is row 6.
    val lastMessageIndex = olderHeaderCount(topLoaderVisible) + messageCount - 1
    // Before the first layout no rows are visible, and that also counts as at the bottom.
    val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return true
    // With the newest message at row 6, the reader is near the bottom once the last visible row is
    // 4 or later.
    return lastVisible >= lastMessageIndex - NEAR_BOTTOM_ROWS
}

/**
 * Where "jump to newest" goes: with unread messages below, the first unread one (just after the
 * read anchor) unless it is already on screen; otherwise the newest message.
 */
fun conversationJumpToNewestTargetListIndex(
    unreadIncomingCount: Int,
    readAnchorMessageId: String?,
    timelineMessageIds: List<String>,
    visibleListIndexes: Set<Int>,
    olderHeaderCount: Int,
    bottomTimelineIndex: Int,
): Int {
    if (unreadIncomingCount > 0 && readAnchorMessageId != null) {
        // Ids are compared ignoring case, so hex ids that differ only in letter case still match.
        val anchor = timelineMessageIds.indexOfFirst { it.equals(readAnchorMessageId, ignoreCase = true) }
        // The anchor must be loaded and must not be the last message; otherwise no unread message
        // follows it in the timeline.
        if (anchor >= 0 && anchor + 1 < timelineMessageIds.size) {
            // A timeline position becomes a list row by adding the rows before the first message.
            // For example, 2 header rows and an anchor at 3 give row 6.
            val firstUnread = olderHeaderCount + anchor + 1
            // If the first unread message is already on screen, the jump goes to the newest
            // message instead.
            if (firstUnread !in visibleListIndexes) return firstUnread
        }
    }
    // A negative bottom index is clamped to row 0, the conversation header.
    return bottomTimelineIndex.coerceAtLeast(0)
}

/** Ends text selection: no message owns it and its bounds are gone. */
internal fun clearTextSelection(
    textSelectionMessageId: MutableState<String?>,
    textSelectionBubbleBounds: MutableState<Rect?>,
) {
    textSelectionMessageId.value = null
    textSelectionBubbleBounds.value = null
}

/** How many older pages a jump to a reply target may load before giving up. */
private const val REPLY_TARGET_MAX_PAGES = 20

/**
 * Scrolls to the message [item] replies to and highlights it for a moment, loading older pages
 * while the target is not loaded yet. A newer jump cancels a running one. When the target cannot
 * be found the user is told it is unavailable.
 */
internal fun navigateToReplyTarget(
    scope: CoroutineScope,
    navigateReplyJob: MutableState<Job?>,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    listState: LazyListState,
    timelineItemHeightsPx: SnapshotStateMap<String, Int>,
    highlightedMessageId: MutableState<String?>,
    item: TimelineMessage,
) {
    // The reply's own target id is preferred; the preview's id is the fallback.
    val targetId = item.projected?.replyToMessageIdHex ?: item.projected?.replyPreview?.messageIdHex
    if (targetId.isNullOrBlank()) {
        appState.present(R.string.toast_original_message_unavailable)
        return
    }
    // The running jump is cancelled before the new one starts, so two jumps never race over the
    // scroll or the highlight.
    navigateReplyJob.value?.cancel()
    navigateReplyJob.value = scope.launch {
        // Edit records are not rows of their own, so positions are counted over non-edit records
        // only, to match list rows.
        fun visible() = controller.timeline.filter { !MessageProjector.isEdit(it.record) }
        var index = visible().indexOfFirst { it.record.messageIdHex.equals(targetId, ignoreCase = true) }
        var pages = 0
        // The counter is compared before it is incremented, so at most REPLY_TARGET_MAX_PAGES
        // loads run. The loop also stops as soon as a load reports nothing more.
        while (index < 0 && pages++ < REPLY_TARGET_MAX_PAGES &&
            controller.loadScrollNavigationTarget(appState.activeAccountRef.orEmpty(), controller.timeline.size)
        ) {
            index = visible().indexOfFirst { it.record.messageIdHex.equals(targetId, ignoreCase = true) }
        }
        // The target is still missing after the page limit, or no older pages were left.
        if (index < 0) {
            appState.present(R.string.toast_original_message_unavailable)
            return@launch
        }
        val target = visible()[index]
        // The loader row is counted the same way the list counts it, so the row index lines up.
        val loaderVisible = controller.hasMoreBefore || controller.isLoadingOlder
        // The target is centred when its height is known: offset by half the viewport less half the row.
        val viewport = listState.layoutInfo.viewportSize.height
        val rowHeight = timelineItemHeightsPx[target.record.messageIdHex] ?: 0
        // For example, a 1000 px viewport and a 200 px row give an offset of -400, which centres
        // the row. An unknown height (0) or a row as tall as the viewport scrolls it to the top.
        val offset = if (rowHeight in 1 until viewport) -((viewport - rowHeight) / 2) else 0
        listState.animateScrollToItem(olderHeaderCount(loaderVisible) + index, offset)
        highlightedMessageId.value = target.record.messageIdHex
        delay(REPLY_HIGHLIGHT_MS)
        // The highlight is cleared only if it is still this target's, so a newer jump's highlight
        // stays.
        if (highlightedMessageId.value == target.record.messageIdHex) highlightedMessageId.value = null
    }
}

internal const val REPLY_HIGHLIGHT_MS = 1_600L
