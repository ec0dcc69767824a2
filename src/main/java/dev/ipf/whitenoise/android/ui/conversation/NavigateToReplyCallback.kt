/*
 * Packages reply navigation as a function object that takes a timeline message, so it can be
 * passed wherever a (TimelineMessage) -> Unit callback is expected.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class NavigateToReplyCallback(
    private val scope: CoroutineScope,
    private val navigateReplyJob: MutableState<Job?>,
    private val controller: ConversationController,
    private val appState: WhiteNoiseAppState,
    private val listState: LazyListState,
    private val timelineItemHeightsPx: SnapshotStateMap<String, Int>,
    private val highlightedMessageId: MutableState<String?>,
) : (TimelineMessage) -> Unit {
    /**
     * Every tap forwards the message to navigateToReplyTarget with the state captured at
     * construction, so all calls share the same navigateReplyJob holder and highlight state.
     */
    override fun invoke(it: TimelineMessage) {
        navigateToReplyTarget(scope, navigateReplyJob, controller, appState, listState, timelineItemHeightsPx, highlightedMessageId, it)
    }
}
