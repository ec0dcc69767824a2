/*
 * Holds a message bubble's resolved background, text and mention-accent colors as ARGB longs.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

data class BubblePresentation(
    val backgroundArgb: Long,
    val contentArgb: Long,
    val mentionAccentArgb: Long,
)
