/*
 * Carries one message body match: hex group and message ids, a highlighted snippet and a timeline
 * value.
 */
package dev.ipf.whitenoise.android.core

data class MessageBodyMatch(
    val groupIdHex: String,
    val messageIdHex: String,
    val snippet: SnippetHighlight,
    val timelineAt: ULong,
)
