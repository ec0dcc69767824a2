/*
 * Sends the reply text to the target account's group through appState and returns the outcome it
 * reports. The call also receives the completion store and key, plus a recovery scope built from
 * the same account and group.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.whitenoise.android.WhiteNoiseApplication
import kotlinx.coroutines.coroutineScope

internal suspend fun doWorkSendOutcome(
    application: WhiteNoiseApplication,
    action: NotificationActionTarget,
    reply: String,
    completionStore: NotificationReplyCompletionStore,
    completionKey: String,
): NotificationReplySendOutcome {
    val sendOutcome = coroutineScope {
        val appState = application.appState
        // A null target message id is passed as an empty string via orEmpty, so the send always
        // gets a non-null id.
        appState.sendNotificationReply(
            accountRef = action.target.accountRef,
            groupIdHex = action.target.groupIdHex,
            replyTargetMessageIdHex = action.target.messageIdHex.orEmpty(),
            content = reply,
            replyCompletionStore = completionStore,
            completionKey = completionKey,
            recoveryScope = NotificationReplyWorker.notificationReplyRecoveryScope(
                accountRef = action.target.accountRef,
                groupIdHex = action.target.groupIdHex,
            ),
        )
    }
    return sendOutcome
}
