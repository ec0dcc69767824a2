package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Combined zoom + pan gesture detector for the media viewer page.
 *
 * Single-finger drag pans the image when zoomed in (`scale > 1`) and is
 * ignored at fit zoom. Two-or-more-finger gestures are always treated
 * as transform (pinch zoom + pan) regardless of the current zoom level so
 * a user can pinch in from fit zoom. Pan offset is clamped to the
 * zoomed image's bounds: no overscroll.
 */
internal suspend fun PointerInputScope.detectViewerGestures(
    imageWidth: Int,
    imageHeight: Int,
    latestScale: State<Float>,
    latestOffset: State<Offset>,
    latestOnScaleChange: State<(Float) -> Unit>,
    latestOnOffsetChange: State<(Offset) -> Unit>,
) {
    // Each loop pass handles one gesture; releasing every pointer ends it so the next gesture
    // starts fresh.
    awaitEachGesture {
        while (true) {
            val event = awaitPointerEvent()
            val pressedCount = event.changes.count { it.pressed }
            if (pressedCount == 0) break

            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            val currentScale = latestScale.value
            val currentOffset = latestOffset.value

            // At fit zoom a single finger is left unconsumed so the surrounding pager can still
            // swipe.
            val handleAsTransform = pressedCount >= 2 || currentScale > 1f
            if (handleAsTransform) {
                // Zoom is held between fit (1x) and 5x; pinching below fit snaps back to 1.
                val newScale = (currentScale * zoom).coerceIn(1f, 5f)
                if (newScale != currentScale) {
                    latestOnScaleChange.value(newScale)
                }
                if (newScale > 1f) {
                    // Fitted image size at scale 1, used to clamp the pan.
                    val canvasW = size.width.toFloat()
                    val canvasH = size.height.toFloat()
                    // Example: a 2000x1000 image on a 1000x1000 canvas fits at 1000x500, so at 2x
                    // it is 2000x1000 and maxX = 500, maxY = 0.
                    val aspect = imageWidth.toFloat() / imageHeight.toFloat()
                    val canvasAspect = canvasW / canvasH
                    val baseW: Float
                    val baseH: Float
                    if (aspect > canvasAspect) {
                        baseW = canvasW
                        baseH = canvasW / aspect
                    } else {
                        baseH = canvasH
                        baseW = canvasH * aspect
                    }
                    val scaledW = baseW * newScale
                    val scaledH = baseH * newScale
                    val maxX = ((scaledW - canvasW).coerceAtLeast(0f)) / 2f
                    val maxY = ((scaledH - canvasH).coerceAtLeast(0f)) / 2f
                    val nx = (currentOffset.x + pan.x).coerceIn(-maxX, maxX)
                    val ny = (currentOffset.y + pan.y).coerceIn(-maxY, maxY)
                    latestOnOffsetChange.value(Offset(nx, ny))
                } else if (currentOffset != Offset.Zero) {
                    latestOnOffsetChange.value(Offset.Zero)
                }
                // Consuming every change keeps parent scroll or pager handlers from reacting to
                // the same movement.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
