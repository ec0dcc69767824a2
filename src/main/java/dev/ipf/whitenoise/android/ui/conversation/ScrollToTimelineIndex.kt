package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animates [state] to the timeline item at [index].
 */
internal suspend fun scrollToTimelineIndex(state: LazyListState, index: Int) {
    // Suspends until the animation ends or the scroll is cancelled, so callers must run it in a
    // coroutine.
    state.animateScrollToItem(index)
}
