package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState

/**
 * Smooth-scrolls the conversation so the most recently added item is
 * visible after sharing a user.
 */
internal suspend fun LazyListState.scrollToLastItemAfterSharedUser() {
    // With no items the count minus one is -1, and clamping to 0 keeps animateScrollToItem in
    // range.
    val lastIndex = (layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    animateScrollToItem(lastIndex)
}
