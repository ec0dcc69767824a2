/*
 * Suspending action that animates the lazy list to its last item.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class ScrollToLastItem(
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With zero items, totalItemsCount - 1 is -1, and coerceAtLeast(0) turns the target index
        // into 0.
        val lastIndex = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
        listState.animateScrollToItem(lastIndex)
    }
}
