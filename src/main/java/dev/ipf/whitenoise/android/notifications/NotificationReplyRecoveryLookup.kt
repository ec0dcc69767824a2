package dev.ipf.whitenoise.android.notifications

import dev.ipf.whitenoise.android.notifications.NotificationReplyCompletionStore
import dev.ipf.whitenoise.android.notifications.NotificationReplyRecoveryLookup

/**
 * Reads recovery state for this key only; the key must match the one used when marking started.
 */
internal fun notificationReplyRecoveryLookup(
    completionStore: NotificationReplyCompletionStore,
    completionKey: String,
): NotificationReplyRecoveryLookup = completionStore.recoveryLookup(completionKey)

/**
 * What the completion store holds for one reply's completion key.
 */
sealed interface NotificationReplyRecoveryLookup {
    /** No run has begun sending this reply. */
    data object NotStarted : NotificationReplyRecoveryLookup

    /**
     * A run began sending but recorded no message: the reply may or may not have gone out, so
     * it is looked for after [boundary] before sending again.
     */
    data class Started(
        val recoveryScope: String,
        val boundary: NotificationReplyRecoveryBoundary,
    ) : NotificationReplyRecoveryLookup

    /** The reply was sent as [messageIdHex]; the follow-up steps may still be outstanding. */
    data class Committed(val messageIdHex: String) : NotificationReplyRecoveryLookup

    /** The reply and its follow-up steps are done. */
    data object Completed : NotificationReplyRecoveryLookup

    /** The reply was given up. */
    data class Abandoned(val outcome: NotificationReplyAbandonedOutcome) : NotificationReplyRecoveryLookup
}
