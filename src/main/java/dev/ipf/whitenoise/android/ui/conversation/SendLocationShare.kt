package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.lazy.LazyListState
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.formatLocationShareText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends a shared [location] to the conversation as plain text, then scrolls
 * to the bottom of the timeline.
 */
internal suspend fun sendLocationShare(
    controller: ConversationController,
    location: SharedLocation,
    scope: CoroutineScope,
    listState: LazyListState,
    bottomTimelineIndex: Int
) {
    // The scroll runs in the send callback, so the timeline moves only after send invokes it, not
    // right after the call.
    controller.send(formatLocationShareText(location)) {
        // A new coroutine on scope is needed because the callback is not itself suspending.
        scope.launch { scrollToTimelineIndex(listState, bottomTimelineIndex) }
    }
}
