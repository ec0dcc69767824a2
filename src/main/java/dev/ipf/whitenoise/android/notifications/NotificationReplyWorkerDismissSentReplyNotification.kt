/*
 * Tries up to six times to have the presenter mark a direct reply as handled, waits briefly after
 * it succeeds, and then, whether polling succeeded, failed or threw, cancels the replied card and
 * dismisses older sibling cards of the same conversation.
 */
package dev.ipf.whitenoise.android.notifications

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

internal suspend fun dismissSentReplyNotification(
    presenter: LocalNotificationPresenter,
    action: NotificationActionTarget,
    dismissBaselineMs: Long,
    reply: String,
) {
    coroutineScope<Unit> {
        try {
            // Polls the presenter until it confirms the direct reply, then gives it a short moment to settle.
            var dismissCancelled = false
            // Worst case is six failed attempts with a 100 ms pause after each, about 600 ms, and
            // no settle delay; once an attempt returns true, the remaining iterations do nothing.
            repeat(6) {
                if (!dismissCancelled) {
                    dismissCancelled = presenter.markDirectReplyHandled(
                        tag = action.notificationTag,
                        notificationId = action.notificationId,
                        reply = reply,
                    )
                    if (!dismissCancelled) {
                        delay(100L)
                    }
                }
            }
            if (dismissCancelled) {
                delay(350L)
            }
        } finally {
            // Runs in finally, so the cleanup is attempted even if polling throws or the coroutine
            // is cancelled during a delay.
            presenter.cancelRepliedConversationCardIfSameGeneration(
                tag = action.notificationTag,
                notificationId = action.notificationId,
                replyTargetMessageIdHex = action.target.messageIdHex,
            )
            // dismissBaselineMs is the cutoff: sibling cards in this account's group that are not
            // newer than it are dismissed.
            presenter.dismissConversationSiblingCardsNotNewerThan(
                accountRef = action.target.accountRef,
                groupIdHex = action.target.groupIdHex,
                replySentAtMs = dismissBaselineMs,
            )
        }
    }
}
