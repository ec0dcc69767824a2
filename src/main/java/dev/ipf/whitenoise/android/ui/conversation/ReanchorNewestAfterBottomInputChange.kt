/*
 * After the bottom input changes, this either scrolls the list to item 0 or marks the timeline as
 * anchored.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun reanchorNewestAfterBottomInputChange(
    nearBottom: Boolean,
    scope: CoroutineScope,
    initialTimelineAnchored: MutableState<Boolean>,
    listState: LazyListState,
) {
    if (nearBottom) {
        // The scroll runs in a launched coroutine, so this function returns before the animation
        // finishes.
        scope.launch { listState.animateScrollToItem(0) }
    } else {
        initialTimelineAnchored.value = true
    }
}
