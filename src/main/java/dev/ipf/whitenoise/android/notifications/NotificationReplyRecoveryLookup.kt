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
