package dev.ipf.whitenoise.android.notifications

import dev.ipf.marmotkit.NotificationUpdateFfi

/**
 * Reads what kind of notification an update is and the names it shows.
 */
object LocalNotificationFormatter {
    /** A reaction arrives as a new-message update that carries the reaction's emoji. */
    fun isReaction(update: NotificationUpdateFfi): Boolean = !update.reactionEmoji.isNullOrEmpty()

    /** The sender's display name, else the start of their account id. */
    fun senderName(update: NotificationUpdateFfi): String =
        update.sender.displayName?.trim()?.takeIf { it.isNotEmpty() }
            ?: update.sender.accountIdHex.take(SHORT_ID_LENGTH)

    private const val SHORT_ID_LENGTH = 8
}
