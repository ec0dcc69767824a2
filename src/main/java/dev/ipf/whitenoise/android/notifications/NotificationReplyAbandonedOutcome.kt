package dev.ipf.whitenoise.android.notifications

/**
 * Why a notification reply was given up; recorded so later runs of the same work send nothing.
 */
enum class NotificationReplyAbandonedOutcome {
    /** Sending failed on every attempt the worker made. */
    Failure,
}
