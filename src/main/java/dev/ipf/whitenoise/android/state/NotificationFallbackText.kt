package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.NotificationUpdateFfi

/**
 * A title for a group without a name: the display names of the members other than the
 * receiving account, joined by commas; null when there are none.
 */
internal suspend fun Marmot.notificationMemberNamesTitle(update: NotificationUpdateFfi): String? =
    notificationConversationMembers(update)
        .filter { it.memberIdHex != update.accountIdHex }
        .joinToString(", ") { displayName(it.memberIdHex) ?: it.memberIdHex.take(8) }
        .takeIf { it.isNotBlank() }

/**
 * The stored text of the message an update announces, for an update that carries no preview:
 * from the timeline, else from the plain message list; null when neither holds it.
 */
internal suspend fun Marmot.notificationStoredMessageText(update: NotificationUpdateFfi): String? {
    val messageIdHex = update.messageIdHex ?: return null
    return notificationTimelineMessages(update).firstOrNull { it.messageIdHex == messageIdHex }?.plaintext
        ?.takeIf { it.isNotBlank() }
        ?: notificationMessages(update).firstOrNull { it.messageIdHex == messageIdHex }?.plaintext
            ?.takeIf { it.isNotBlank() }
}
