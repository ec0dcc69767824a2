/*
 * Adapts a two-argument key function into an index-only key lambda, pairing each index with its
 * item from items.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.TimelineMessage

/** `key = { i -> key(i, items[i]) }` seam. */
internal class ConversationItemKey(
    private val key: (Int, TimelineMessage) -> String,
    private val items: List<TimelineMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
