/*
 * Records each message's measured height in pixels in a snapshot map shared with the timeline,
 * keyed by hex message id.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntSize

import dev.ipf.whitenoise.android.state.TimelineMessage

internal class RecordTimelineItemHeight(
    private val timelineItemHeightsPx: SnapshotStateMap<String, Int>,
    private val item: TimelineMessage,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Zero-height measurements are ignored so a known height is not overwritten.
        if (size.height <= 0) return
        val key = item.record.messageIdHex
        val current = timelineItemHeightsPx[key]
        // The map is written only when the height is new or has changed, so repeated equal
        // measurements do not change it. For example, a stored 120 with a new 120 writes nothing,
        // while a new 140 replaces it.
        if (current == null || current != size.height) {
            timelineItemHeightsPx[key] = size.height
        }
    }
}
