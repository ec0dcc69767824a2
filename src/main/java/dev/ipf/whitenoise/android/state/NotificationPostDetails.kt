package dev.ipf.whitenoise.android.state

/**
 * What the app state adds to an update for its notification: the conversation title, and the
 * message text with mentions shown as names (null when the update carries no text).
 */
data class NotificationPostDetails(
    val conversationTitle: String?,
    val body: String?,
)
