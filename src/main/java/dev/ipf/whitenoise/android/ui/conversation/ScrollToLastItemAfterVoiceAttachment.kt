package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState

/**
 * Smooth-scrolls the conversation so the most recently added voice
 * attachment is visible.
 */
internal suspend fun LazyListState.scrollToLastItemAfterVoiceAttachment() {
    // An empty list would give -1, so the index is clamped to 0 before scrolling.
    val lastIndex = (layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    animateScrollToItem(lastIndex)
}
