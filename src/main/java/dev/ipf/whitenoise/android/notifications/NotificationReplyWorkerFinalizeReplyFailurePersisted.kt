package dev.ipf.whitenoise.android.notifications

import kotlinx.coroutines.coroutineScope

/**
 * Records the reply as abandoned with a failure outcome and returns whether the store accepted it.
 */
internal suspend fun finalizeReplyFailurePersisted(
    completionStore: NotificationReplyCompletionStore,
    completionKey: String,
): Boolean {
    val persisted = coroutineScope {
        completionStore.markAbandoned(
            key = completionKey,
            outcome = NotificationReplyAbandonedOutcome.Failure,
        )
    }
    // False means the store did not accept the abandonment; the caller decides how to handle that.
    return persisted
}
