/*
 * Records the given completion key as completed in the reply completion store, inside its own
 * coroutine scope.
 */
package dev.ipf.whitenoise.android.notifications

import kotlinx.coroutines.coroutineScope

internal suspend fun markReplyCompleted(
    completionStore: NotificationReplyCompletionStore,
    completionKey: String,
) {
    coroutineScope {
        completionStore.markCompleted(completionKey)
    }
}
