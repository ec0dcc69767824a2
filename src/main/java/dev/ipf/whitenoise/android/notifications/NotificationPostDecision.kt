package dev.ipf.whitenoise.android.notifications

/**
 * Where and how a notification is posted: its channel, its notification category, and how many
 * messages a conversation card keeps visible.
 */
data class NotificationPostDecision(
    val channelId: String,
    val category: String,
    val historyCap: Int,
)
