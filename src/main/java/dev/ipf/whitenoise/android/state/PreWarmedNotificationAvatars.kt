package dev.ipf.whitenoise.android.state

/**
 * The avatar links of one notification, already handed to the avatar loader, so the post finds
 * the pictures cached: the conversation's picture and the sender's.
 */
data class PreWarmedNotificationAvatars(
    val conversationAvatarUrl: String?,
    val senderAvatarUrl: String?,
) {
    companion object {
        /** No avatars: the notification posts without pictures. */
        val None = PreWarmedNotificationAvatars(conversationAvatarUrl = null, senderAvatarUrl = null)
    }
}
