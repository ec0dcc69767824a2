/*
 * Tracks a horizontal swipe on a message and starts a reply when the released drag passes a
 * threshold. swipeDrag holds the offset: each drag step adds the raw delta and clamps the sum
 * through ReplySwipe.visualOffset with maxSwipeOffsetPx. The offset is reset to zero whether the
 * drag ends or is cancelled, so each gesture starts from rest.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.whitenoise.android.core.ReplySwipe
import dev.ipf.whitenoise.android.state.ConversationController

internal class ReplySwipeHandler(
    private val replySwipeThresholdPx: Float,
    private val swipeDrag: MutableState<Float>,
    private val readOnly: Boolean,
    private val controller: ConversationController,
    private val record: AppMessageRecordFfi,
    private val onActionMenuOpenChange: (Boolean) -> Unit,
    private val maxSwipeOffsetPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = {
                val drag = swipeDrag.value
                if (ReplySwipe.shouldTriggerReply(drag, 0f, replySwipeThresholdPx)) {
                    // The reply decision uses the final clamped offset, read before the reset
                    // below. readOnly is passed through to beginReply rather than checked here.
                    beginReply(readOnly, controller, record, onActionMenuOpenChange)
                }
                swipeDrag.value = 0f
            },
            onDragCancel = { swipeDrag.value = 0f },
            onHorizontalDrag = { change, dragAmount ->
                val current = swipeDrag.value + dragAmount
                val next = ReplySwipe.visualOffset(current, maxSwipeOffsetPx)
                // Keep the event unless the offset is pinned and the drag goes left.
                if (next != swipeDrag.value || dragAmount > 0f) {
                    change.consume()
                }
                swipeDrag.value = next
            },
        )
    }
}
