package dev.ipf.whitenoise.android.notifications

/**
 * One notification to post: the card it goes to ([notificationTag], [notificationId]), its text,
 * and the conversation a tap opens.
 */
data class LocalNotificationContent(
    val notificationTag: String,
    val notificationId: Int,
    val title: String,
    val body: String,
    val target: NotificationTarget,
)
