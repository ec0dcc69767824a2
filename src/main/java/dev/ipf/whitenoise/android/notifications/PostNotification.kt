package dev.ipf.whitenoise.android.notifications

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Posts the notification.
 *
 * For a messaging (card) post this runs under the per-card synchronizer: the
 * final MessagingStyle and a presentation timestamp from the presenter's clock
 * travel in one `notify`. Generic posts are stamped and posted directly.
 */
internal fun LocalNotificationPresenter.postNotification(
    messaging: MessagingPostContext?,
    content: LocalNotificationContent,
    builder: NotificationCompat.Builder,
    decision: NotificationPostDecision,
    notificationManager: NotificationManagerCompat,
    redactContent: Boolean,
) {
    if (messaging != null) {
        ConversationCardPostSynchronizer.forNotification(
            phase = ConversationCardOp.SHOW_NOTIFY,
            tag = content.notificationTag,
            id = content.notificationId,
        ) {
            // Re-read the card's existing messages under the lock; a redacted
            // post carries no earlier history.
            val heldMessages = if (redactContent) {
                // Passing no existing messages means only the current payload is shown, so earlier
                // messages do not survive.
                null
            } else {
                // This read must stay inside the synchronizer block; read outside it, a concurrent
                // post to the same tag and id could be overwritten by stale history.
                existingMessagingStyle(content.notificationTag, content.notificationId)?.messages
            }
            // Test barrier after the existing card state was read.
            ConversationCardPostSynchronizer.awaitTestBarrier(
                ConversationCardOp.SHOW_NOTIFY,
                ConversationCardBarrier.AFTER_READ,
                content.notificationTag,
                content.notificationId,
            )
            // One timestamp feeds both the builder stamp and the MessagingStyle, so the post time
            // and the newest message time agree.
            val presentationTimestampMs = nowMillis()
            stampPresentationTime(
                builder = builder,
                channelId = decision.channelId,
                category = decision.category,
                nowMillis = presentationTimestampMs,
            )
            // Rebuild the MessagingStyle at this notify from the existing card
            // state and the current payload, so the final style lands in the
            // same `notify`.
            builder.setStyle(
                messagingStyle(
                    content = content,
                    conversationTitle = messaging.conversationTitleOverride,
                    maxVisibleHistoryMessages = decision.historyCap,
                    existingMessages = heldMessages,
                    senderPerson = messaging.sender,
                    presentationTimestampMs = presentationTimestampMs,
                ),
            )
            // The build happens after the style is set, so the notification that is posted carries
            // the rebuilt history.
            val notification = builder.build()
            // Test barrier right before the notification is written.
            ConversationCardPostSynchronizer.awaitTestBarrier(
                ConversationCardOp.SHOW_NOTIFY,
                ConversationCardBarrier.BEFORE_WRITE,
                content.notificationTag,
                content.notificationId,
            )
            // The notify stays inside the lock, so reading, rebuilding and writing are atomic for
            // each card.
            notificationManager.notify(content.notificationTag, content.notificationId, notification)
        }
    } else {
        // Generic posts have no history to merge, so they are stamped and posted without the card
        // lock.
        val presentationTimestampMs = nowMillis()
        stampPresentationTime(
            builder = builder,
            channelId = decision.channelId,
            category = decision.category,
            nowMillis = presentationTimestampMs,
        )
        notificationManager.notify(
            content.notificationTag,
            content.notificationId,
            builder.build(),
        )
    }
}
