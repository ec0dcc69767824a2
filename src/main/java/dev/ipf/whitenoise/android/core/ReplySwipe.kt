package dev.ipf.whitenoise.android.core

/** Rules of the swipe-to-reply gesture on a message row. */
object ReplySwipe {
    /** A reply starts once the row has travelled right from [start] by at least [thresholdPx]. */
    fun shouldTriggerReply(dragPx: Float, start: Float, thresholdPx: Float): Boolean =
        dragPx - start >= thresholdPx

    /** Only rightward travel shows, capped at [maxOffsetPx]. */
    fun visualOffset(dragPx: Float, maxOffsetPx: Float): Float =
        dragPx.coerceIn(0f, maxOffsetPx.coerceAtLeast(0f))
}
