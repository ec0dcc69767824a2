/*
 * Records in the completion store the message ID that a notification reply was sent as, and
 * returns the store's Boolean result.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.whitenoise.android.notifications.NotificationReplyCompletionStore

internal fun markNotificationReplyCommitted(
    completionStore: NotificationReplyCompletionStore,
    completionKey: String,
    committedMessageId: String,
): Boolean = completionStore.markCommittedMessage(completionKey, committedMessageId)
