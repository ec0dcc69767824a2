/*
 * Turns downward vertical drags into a dismiss call once their accumulated distance reaches a
 * pixel threshold, but only when the viewer is not zoomed in. The running offset is reset on drag
 * end, on cancel, and after each dismiss.
 */
package dev.ipf.whitenoise.android.ui.profile

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer gesture: when zoomed out, drag down to dismiss (after threshold).
 */
internal class AvatarFullScreenDragHandler(
    private val scaleState: MutableState<Float>,
    private val dismissThresholdPx: Float,
    private val onDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The scale is read once when the handler starts, so above 1 no drag detection is set up.
        if (avatarFullScreenScale(scaleState) > 1f) return
        var dragOffsetY = 0f
        detectVerticalDragGestures(
            onDragEnd = { dragOffsetY = 0f },
            onDragCancel = { dragOffsetY = 0f },
        ) { change, dragAmount ->
            if (dragAmount > 0f || dragOffsetY > 0f) {
                // An upward drag only shrinks an existing downward offset and never takes it below
                // 0; e.g. +40 then -60 gives 0, not -20.
                dragOffsetY = (dragOffsetY + dragAmount).coerceAtLeast(0f)
                change.consume()
                if (dragOffsetY >= dismissThresholdPx) {
                    dragOffsetY = 0f
                    onDismiss()
                }
            }
        }
    }
}
