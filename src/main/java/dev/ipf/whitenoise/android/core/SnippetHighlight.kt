package dev.ipf.whitenoise.android.core

/**
 * A short excerpt of a message body around a search hit; [matchStart] until [matchEnd] (exclusive)
 * is the hit inside [text].
 */
data class SnippetHighlight(
    val text: String,
    val matchStart: Int,
    val matchEnd: Int,
)
