package dev.ipf.whitenoise.android.notifications

import androidx.core.app.Person

/**
 * What a conversation (MessagingStyle) card needs beyond the content: the group title (null for
 * a direct message, which is titled by its sender) and the person who sent the message.
 */
data class MessagingPostContext(
    val conversationTitleOverride: String?,
    val sender: Person,
)
