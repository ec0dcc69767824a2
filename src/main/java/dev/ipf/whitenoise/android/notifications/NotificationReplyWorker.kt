package dev.ipf.whitenoise.android.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dev.ipf.whitenoise.android.WhiteNoiseApplication

/**
 * Sends a reply typed into a conversation card, exactly once, then marks the announced message
 * read and updates and removes the card. Which step a reply reached is kept in
 * [NotificationReplyCompletionStore] under the reply's completion key, so a rerun of the same
 * work sends nothing twice.
 */
class NotificationReplyWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        val application = applicationContext as WhiteNoiseApplication
        // Missing input cannot be fixed by retrying, so the work fails for good.
        val action = actionTarget(inputData) ?: return ListenableWorker.Result.failure()
        // The receiver never queues an empty reply; empty here means the value was absent.
        val reply = inputData.getString(KEY_REPLY).orEmpty()
        val completionKey = inputData.getString(KEY_COMPLETION_KEY) ?: return ListenableWorker.Result.failure()
        val completionStore = NotificationReplyCompletionStore(applicationContext)
        // A reply an earlier run finished is not touched again; only the runtime is brought up.
        if (notificationReplyRecoveryLookup(completionStore, completionKey) == NotificationReplyRecoveryLookup.Completed) {
            return completedReplyResult(application)
        }
        // The process may have been started only for this work: the runtime must run before sending.
        doWork(application)
        return when (val outcome = doWorkSendOutcome(application, action, reply, completionStore, completionKey)) {
            is NotificationReplySendOutcome.Sent -> {
                // The card shows the reply first (which also ends the system's reply spinner),
                // then the card and its older siblings go.
                dismissSentReplyNotification(
                    presenter = LocalNotificationPresenter(applicationContext),
                    action = action,
                    dismissBaselineMs = outcome.sentAtMs,
                    reply = reply,
                )
                // Replying means the conversation was read up to the message replied to.
                markReadAfterReply(application, action)
                // Recorded last. After a crash before this point, a rerun does not find Completed,
                // so the early return does not apply and the follow-up steps run again.
                markReplyCompleted(completionStore, completionKey)
                ListenableWorker.Result.success()
            }
            NotificationReplySendOutcome.AlreadyCompleted -> completedReplyResult(application)
            is NotificationReplySendOutcome.Abandoned -> ListenableWorker.Result.failure()
            is NotificationReplySendOutcome.Failed -> when {
                // runAttemptCount starts at 0, so runs 0 and 1 retry and run 2 gives up when
                // MAX_ATTEMPTS is 3.
                runAttemptCount + 1 < MAX_ATTEMPTS -> ListenableWorker.Result.retry()
                // Giving up is recorded first; if that write is lost, a later run records it.
                finalizeReplyFailurePersisted(completionStore, completionKey) -> ListenableWorker.Result.failure()
                else -> ListenableWorker.Result.retry()
            }
        }
    }

    companion object {
        private const val KEY_ACCOUNT_REF = "accountRef"
        private const val KEY_GROUP_ID_HEX = "groupIdHex"
        private const val KEY_MESSAGE_ID_HEX = "messageIdHex"
        private const val KEY_NOTIFICATION_TAG = "notificationTag"
        private const val KEY_NOTIFICATION_ID = "notificationId"
        private const val KEY_REPLY = "reply"
        private const val KEY_COMPLETION_KEY = "completionKey"

        /** Runs after which a failing reply is given up. */
        private const val MAX_ATTEMPTS = 3

        /**
         * The scope a reply's recovery boundary belongs to: one conversation of one account.
         */
        fun notificationReplyRecoveryScope(accountRef: String, groupIdHex: String): String =
            "$accountRef/$groupIdHex"

        /** Queues the sending of [reply] to the card [action] names, under [completionKey]. */
        fun enqueue(
            context: Context,
            action: NotificationActionTarget,
            reply: String,
            completionKey: String,
        ) {
            val input = Data.Builder()
                .putString(KEY_ACCOUNT_REF, action.target.accountRef)
                .putString(KEY_GROUP_ID_HEX, action.target.groupIdHex)
                .putString(KEY_MESSAGE_ID_HEX, action.target.messageIdHex)
                .putString(KEY_NOTIFICATION_TAG, action.notificationTag)
                .putInt(KEY_NOTIFICATION_ID, action.notificationId)
                .putString(KEY_REPLY, reply)
                .putString(KEY_COMPLETION_KEY, completionKey)
                .build()
            // No unique-work policy is used, so every broadcast queues its own request. Duplicates
            // are absorbed by the completion key, not by WorkManager.
            val request = OneTimeWorkRequest.Builder(NotificationReplyWorker::class.java)
                .setInputData(input)
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }

        private fun actionTarget(input: Data): NotificationActionTarget? {
            val accountRef = input.getString(KEY_ACCOUNT_REF) ?: return null
            val groupIdHex = input.getString(KEY_GROUP_ID_HEX) ?: return null
            val tag = input.getString(KEY_NOTIFICATION_TAG) ?: return null
            return NotificationActionTarget(
                target = NotificationTarget(accountRef, groupIdHex, input.getString(KEY_MESSAGE_ID_HEX)),
                notificationTag = tag,
                notificationId = input.getInt(KEY_NOTIFICATION_ID, 0),
            )
        }
    }
}
