/*
 * Groups a collapsed footer row's height with the y positions of its read-more and footer parts.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

data class CollapsedFooterRowMetrics(
    val height: Int,
    val readMoreY: Int,
    val footerY: Int,
)
