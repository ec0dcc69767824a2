package dev.ipf.whitenoise.android.notifications

/**
 * The newest timeline entry of the conversation before a notification reply was sent. A later
 * run looks for its own reply only after this point, by time and then by message id.
 */
data class NotificationReplyRecoveryBoundary(
    val timelineAt: ULong,
    val messageIdHex: String,
)
