/*
 * Supplies a lazy-list content-type lambda that tags each index by its item's record, separating
 * group-system rows from ordinary message rows.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.state.TimelineMessage

/** `contentType = { i -> if (isGroupSystem(items[i].record)) "groupSystem" else "message" }` seam. */
internal class MessageContentType(
    private val items: List<TimelineMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        if (MessageProjector.isGroupSystem(items[index].record)) "groupSystem" else "message"
}
