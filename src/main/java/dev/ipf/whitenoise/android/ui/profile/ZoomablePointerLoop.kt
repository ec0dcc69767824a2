/*
 * Handles one gesture's pointer events for a zoomable bitmap: pinching sets the scale within 1 to
 * 5, and panning while zoomed is clamped so the scaled image cannot be dragged past its edges.
 * Values and callbacks arrive as State holders, so each event reads the latest ones, and the loop
 * ends when every pointer lifts.
 */
package dev.ipf.whitenoise.android.ui.profile

import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Body of the custom zoomable pointer loop. */
internal suspend fun AwaitPointerEventScope.zoomablePointerLoop(
    bitmapWidth: Int,
    bitmapHeight: Int,
    latestScale: State<Float>,
    latestOffset: State<Offset>,
    latestOnScaleChange: State<(Float) -> Unit>,
    latestOnOffsetChange: State<(Offset) -> Unit>,
) {
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        if (pressed == 0) break

        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        val scale = latestScale.zoomableAvatarScale()
        val pos = latestOffset.zoomableAvatarOffset()

        // A single finger at scale 1 is skipped and left unconsumed for other gesture handlers.
        val shouldTransform = pressed >= 2 || scale > 1f
        if (!shouldTransform) continue

        val newScale = (scale * zoom).coerceIn(1f, 5f)
        if (newScale != scale) latestOnScaleChange.zoomableAvatarOnScaleChange().invoke(newScale)
        if (newScale > 1f) {
            val vw = size.width.toFloat()
            val vh = size.height.toFloat()
            val imgAspect = bitmapWidth.toFloat() / bitmapHeight
            val vpAspect = vw / vh
            val fittedW: Float
            val fittedH: Float
            // Fits the image inside the viewport keeping its aspect ratio; e.g. 2000x1000 in a
            // 1000x2000 viewport gives 1000x500.
            if (imgAspect > vpAspect) {
                fittedW = vw
                fittedH = vw / imgAspect
            } else {
                fittedH = vh
                fittedW = vh * imgAspect
            }
            // Half the overflow on each axis bounds the offset; e.g. a fitted width of 1000 at
            // scale 2 in a 1000 viewport allows ±500.
            val maxOffX = (fittedW * newScale - vw).coerceAtLeast(0f) / 2f
            val maxOffY = (fittedH * newScale - vh).coerceAtLeast(0f) / 2f
            val newOff =
                Offset(
                    (pos.x + pan.x).coerceIn(-maxOffX, maxOffX),
                    (pos.y + pan.y).coerceIn(-maxOffY, maxOffY),
                )
            latestOnOffsetChange.zoomableAvatarOnOffsetChange().invoke(newOff)
        } else if (pos != Offset.Zero) {
            latestOnOffsetChange.zoomableAvatarOnOffsetChange().invoke(Offset.Zero)
        }
        event.changes.forEach { it.consume() }
    }
}
