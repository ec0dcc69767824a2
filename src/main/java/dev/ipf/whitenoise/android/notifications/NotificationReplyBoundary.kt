/*
 * Records in the completion store that a notification reply has started sending, along with its
 * recovery scope and boundary, and returns the boundary the store gives back rather than the
 * argument.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.whitenoise.android.notifications.NotificationReplyCompletionStore
import dev.ipf.whitenoise.android.notifications.NotificationReplyRecoveryBoundary

internal fun persistNotificationReplyBoundary(
    completionStore: NotificationReplyCompletionStore,
    completionKey: String,
    recoveryScope: String,
    recoveryBoundary: NotificationReplyRecoveryBoundary,
): NotificationReplyRecoveryBoundary =
    completionStore.markStarted(completionKey, recoveryScope, recoveryBoundary)
