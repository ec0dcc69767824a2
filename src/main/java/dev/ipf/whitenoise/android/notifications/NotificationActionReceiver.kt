package dev.ipf.whitenoise.android.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import dev.ipf.whitenoise.android.WhiteNoiseApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.security.MessageDigest

/**
 * Receives the actions of conversation cards. A direct reply is handed to
 * [NotificationReplyWorker], which sends it exactly once; mark-read marks the announced message
 * read and removes the card unless a newer message was posted into it meanwhile.
 * Declared in the manifest (not exported).
 */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Both actions need the target and the card's tag and id; a broadcast missing any of them
        // is dropped.
        val action = actionTarget(intent) ?: return
        when (intent.action) {
            ACTION_REPLY -> {
                val reply = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(KEY_TEXT_REPLY)
                    ?.toString()
                    ?.trim()
                    .orEmpty()
                // Whitespace-only text trims to empty; it sends nothing and queues no work.
                if (reply.isEmpty()) return
                NotificationReplyWorker.enqueue(context, action, reply, replyCompletionKey(action, reply))
            }
            ACTION_MARK_READ -> {
                // A card that names no message has nothing to mark read.
                val messageIdHex = action.target.messageIdHex ?: return
                val application = context.applicationContext as WhiteNoiseApplication
                // The broadcast stays pending after onReceive returns. The finally block finishes
                // it even when marking throws.
                val pending: PendingResult? = goAsync()
                scope.launch {
                    try {
                        val marked = application.appState.markNotificationMessageRead(
                            accountRef = action.target.accountRef,
                            groupIdHex = action.target.groupIdHex,
                            messageIdHex = messageIdHex,
                        )
                        // The card stays when marking did not succeed.
                        if (marked) {
                            LocalNotificationPresenter(context).cancelRepliedConversationCardIfSameGeneration(
                                tag = action.notificationTag,
                                notificationId = action.notificationId,
                                replyTargetMessageIdHex = messageIdHex,
                            )
                        }
                    } finally {
                        pending?.finish()
                    }
                }
            }
        }
    }

    companion object {
        const val ACTION_REPLY = "dev.ipf.whitenoise.android.action.NOTIFICATION_REPLY"
        const val ACTION_MARK_READ = "dev.ipf.whitenoise.android.action.NOTIFICATION_MARK_READ"

        /** The RemoteInput key the reply text arrives under. */
        const val KEY_TEXT_REPLY = "dev.ipf.whitenoise.android.notification.REPLY_TEXT"

        private const val EXTRA_NOTIFICATION_TAG = "dev.ipf.whitenoise.android.notification.TAG"
        private const val EXTRA_NOTIFICATION_ID = "dev.ipf.whitenoise.android.notification.ID"

        /**
         * Shared by all receiver instances, so work started under goAsync continues after
         * onReceive returns. One failed launch does not cancel the others.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * The broadcast [intentAction] sends for the card [action] names. A reply intent must be
         * mutable, since the system adds the typed text to it.
         */
        internal fun pendingIntent(
            context: Context,
            intentAction: String,
            action: NotificationActionTarget,
        ): PendingIntent {
            val intent = Intent(context, NotificationActionReceiver::class.java)
                .setAction(intentAction)
                .setData(LocalNotificationPresenter.cardUri(action.notificationTag, action.notificationId))
                .putExtras(action.target.toBundle())
                .putExtra(EXTRA_NOTIFICATION_TAG, action.notificationTag)
                .putExtra(EXTRA_NOTIFICATION_ID, action.notificationId)
            val mutability = if (intentAction == ACTION_REPLY) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
            // A matching pending intent from an earlier post is kept but takes these extras.
            return PendingIntent.getBroadcast(
                context,
                action.notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or mutability,
            )
        }

        private fun actionTarget(intent: Intent): NotificationActionTarget? {
            val target = NotificationTarget.fromIntent(intent) ?: return null
            val tag = intent.getStringExtra(EXTRA_NOTIFICATION_TAG) ?: return null
            // getIntExtra gives 0 for a missing id, and 0 is a usable id, so absence is checked
            // separately.
            if (!intent.hasExtra(EXTRA_NOTIFICATION_ID)) return null
            return NotificationActionTarget(target, tag, intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0))
        }

        /**
         * One key per reply to one card generation: a redelivered broadcast of the same reply
         * maps to the same key, so the completion store lets it through only once.
         */
        private fun replyCompletionKey(action: NotificationActionTarget, reply: String): String {
            // Fields are joined with NUL so their boundaries stay distinct: ("ab", "c") and ("a",
            // "bc") hash differently. A card with no message id contributes an empty field. The
            // reply text is part of the key, so two different replies to one card are both sent.
            val source = listOf(
                action.target.accountRef,
                action.target.groupIdHex,
                action.target.messageIdHex.orEmpty(),
                action.notificationTag,
                action.notificationId.toString(),
                reply,
            ).joinToString("\u0000")
            val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
            // The 32 SHA-256 bytes become 64 lowercase hex characters. %02x keeps the leading zero
            // and renders negative bytes unsigned, so 0x0a gives "0a" and -1 gives "ff".
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
