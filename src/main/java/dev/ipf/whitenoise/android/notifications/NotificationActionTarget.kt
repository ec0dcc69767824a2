/*
 * Pairs a NotificationTarget with the tag and id of a posted notification.
 */
package dev.ipf.whitenoise.android.notifications

data class NotificationActionTarget(
    val target: NotificationTarget,
    val notificationTag: String,
    val notificationId: Int,
)
