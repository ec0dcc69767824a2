// Stand-in for androidx.core.app.NotificationCompat (part of Google's AndroidX core library, which
// is not on Maven Central): only the members the app calls. The builder and styles build real
// android.app.Notification objects through the platform's Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable

object NotificationCompat {
    const val CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE
    const val CATEGORY_SOCIAL = Notification.CATEGORY_SOCIAL

    /** Builds a notification on channel [channelId]. */
    class Builder(context: Context, channelId: String) {
        private val platform = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int): Builder = apply { platform.setSmallIcon(icon) }
        fun setLargeIcon(bitmap: Bitmap?): Builder = apply { platform.setLargeIcon(bitmap) }
        fun setContentTitle(title: CharSequence?): Builder = apply { platform.setContentTitle(title) }
        fun setContentText(text: CharSequence?): Builder = apply { platform.setContentText(text) }
        fun setContentIntent(intent: PendingIntent?): Builder = apply { platform.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean): Builder = apply { platform.setAutoCancel(autoCancel) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean): Builder = apply { platform.setOnlyAlertOnce(onlyAlertOnce) }
        fun setCategory(category: String?): Builder = apply { platform.setCategory(category) }
        fun setWhen(whenMillis: Long): Builder = apply { platform.setWhen(whenMillis) }
        fun setShowWhen(show: Boolean): Builder = apply { platform.setShowWhen(show) }
        fun setChannelId(channelId: String): Builder = apply { platform.setChannelId(channelId) }
        fun addExtras(extras: Bundle): Builder = apply { platform.addExtras(extras) }
        fun setStyle(style: Style?): Builder = apply { platform.setStyle(style?.toPlatform()) }
        fun addAction(action: Action): Builder = apply { platform.addAction(action.toPlatform()) }

        fun build(): Notification = platform.build()
    }

    /** A notification layout; each style becomes its platform counterpart. */
    abstract class Style {
        internal abstract fun toPlatform(): Notification.Style
    }

    /** A conversation: who "I" am, and the messages shown, oldest first. */
    class MessagingStyle(private val user: Person) : Style() {
        val messages: MutableList<Message> = ArrayList()
        private var conversationTitle: CharSequence? = null
        private var groupConversation = false

        fun setConversationTitle(title: CharSequence?): MessagingStyle = apply { conversationTitle = title }
        fun setGroupConversation(group: Boolean): MessagingStyle = apply { groupConversation = group }
        fun addMessage(message: Message): MessagingStyle = apply { messages += message }

        override fun toPlatform(): Notification.Style {
            val style = Notification.MessagingStyle(user.toAndroidPerson())
                .setConversationTitle(conversationTitle)
                .setGroupConversation(groupConversation)
            // A message without a person is the user's own.
            for (message in messages) {
                style.addMessage(Notification.MessagingStyle.Message(message.text ?: "", message.timestamp, message.person?.toAndroidPerson()))
            }
            return style
        }

        class Message(val text: CharSequence?, val timestamp: Long, val person: Person?)

        companion object {
            /**
             * The conversation a built notification carries (user, title, messages), read back
             * from the extras the platform style wrote; null for other notifications.
             */
            @JvmStatic
            fun extractMessagingStyleFromNotification(notification: Notification): MessagingStyle? {
                val extras = notification.extras ?: return null
                @Suppress("DEPRECATION")
                val user = extras.getParcelable<android.app.Person>(Notification.EXTRA_MESSAGING_PERSON) ?: return null
                val style = MessagingStyle(Person.fromAndroidPerson(user))
                    .setConversationTitle(extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE))
                    .setGroupConversation(extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION))
                // The platform keeps each message as a Bundle under these keys.
                @Suppress("DEPRECATION")
                val bundles: Array<Parcelable>? = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
                for (item in bundles.orEmpty()) {
                    val bundle = item as? Bundle ?: continue
                    @Suppress("DEPRECATION")
                    val sender = bundle.getParcelable<android.app.Person>("sender_person")
                    style.addMessage(Message(bundle.getCharSequence("text"), bundle.getLong("time"), sender?.let { Person.fromAndroidPerson(it) }))
                }
                return style
            }
        }
    }

    /** A button on a notification, optionally with a text field (direct reply). */
    class Action private constructor(
        private val icon: Int,
        private val title: CharSequence?,
        private val actionIntent: PendingIntent?,
        private val remoteInputs: List<RemoteInput>,
    ) {
        internal fun toPlatform(): Notification.Action {
            @Suppress("DEPRECATION")
            val builder = Notification.Action.Builder(icon, title, actionIntent)
            for (input in remoteInputs) builder.addRemoteInput(input.toPlatform())
            return builder.build()
        }

        class Builder(private val icon: Int, private val title: CharSequence?, private val intent: PendingIntent?) {
            private val remoteInputs = ArrayList<RemoteInput>()

            fun addRemoteInput(input: RemoteInput): Builder = apply { remoteInputs += input }
            fun build(): Action = Action(icon, title, intent, remoteInputs.toList())
        }
    }
}
