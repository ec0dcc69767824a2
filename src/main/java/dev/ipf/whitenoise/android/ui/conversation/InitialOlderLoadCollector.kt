package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.MutableState

import dev.ipf.whitenoise.android.state.ConversationController

import kotlinx.coroutines.flow.FlowCollector

/**
 * Loads an older page when the first visible index is within a few items of the older-loader
 * header.
 */
internal class InitialOlderLoadCollector<T>(
    private val controller: ConversationController,
    private val olderHeaderCount: Int,
    private val initialTimelineAnchored: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Nothing loads before the first anchoring, so the initial jump to the newest message
        // cannot trigger paging.
        if (initialTimelineAnchored.value &&
            controller.hasMoreBefore &&
            !controller.isLoadingOlder &&
            value <= olderHeaderCount + 4
        ) {
            // The loading flag blocks repeat calls while a page is in flight, even if the index
            // keeps emitting small values.
            controller.loadOlder()
        }
    }
}
