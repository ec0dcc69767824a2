package dev.ipf.whitenoise.android.notifications

/**
 * What sending one notification reply came to.
 */
sealed interface NotificationReplySendOutcome {
    /**
     * The reply is in the conversation as [messageIdHex]: sent now, or found from an earlier run
     * that stopped before recording it. [sentAtMs] is when that was established.
     */
    data class Sent(val messageIdHex: String, val sentAtMs: Long) : NotificationReplySendOutcome

    /** An earlier run already finished this reply; nothing was sent. */
    data object AlreadyCompleted : NotificationReplySendOutcome

    /** An earlier run gave this reply up; nothing was sent. */
    data class Abandoned(val outcome: NotificationReplyAbandonedOutcome) : NotificationReplySendOutcome

    /** Sending failed; nothing is known to have reached the conversation. */
    data class Failed(val error: Throwable) : NotificationReplySendOutcome
}
