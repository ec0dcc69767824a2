package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState

/**
 * Smooth-scrolls the conversation so the most recently added item is
 * visible after sharing a contact.
 */
internal suspend fun LazyListState.scrollToLastItemAfterSharedContact() {
    // An empty list gives -1, which is clamped to 0 so the scroll target is never negative.
    val lastIndex = (layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    animateScrollToItem(lastIndex)
}
