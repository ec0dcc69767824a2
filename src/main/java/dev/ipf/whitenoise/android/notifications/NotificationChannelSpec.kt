/*
 * Defines the notification channels, each with a fixed id and importance, and picks one for a
 * NotificationUpdateFfi from its trigger and message flags.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.marmotkit.NotificationTriggerFfi
import dev.ipf.marmotkit.NotificationUpdateFfi

enum class NotificationChannelSpec(
    val id: String,
    val importance: ChannelImportance,
) {
    DIRECT_MESSAGES(
        id = "messages_dm",
        importance = ChannelImportance.HIGH,
    ),
    GROUP_MESSAGES(
        id = "messages_group",
        importance = ChannelImportance.HIGH,
    ),
    MENTIONS(
        id = "mentions",
        importance = ChannelImportance.HIGH,
    ),
    REACTIONS(
        id = "reactions_v2",
        importance = ChannelImportance.HIGH,
    ),
    INVITES(
        id = "invites_v2",
        importance = ChannelImportance.HIGH,
    ),
    /**
     * forUpdate never returns this entry.
     */
    APP_UPDATES(
        id = "app_updates_v1",
        importance = ChannelImportance.LOW,
    ),
    ;

    companion object {
        /**
         * Invites map to INVITES; for new messages the first matching check wins, so a reaction
         * that is also a mention goes to REACTIONS, and a mention inside a DM goes to MENTIONS.
         */
        fun forUpdate(update: NotificationUpdateFfi): NotificationChannelSpec {
            return when (update.trigger) {
                NotificationTriggerFfi.GROUP_INVITE -> INVITES
                NotificationTriggerFfi.NEW_MESSAGE ->
                    when {
                        LocalNotificationFormatter.isReaction(update) -> REACTIONS
                        update.isMention -> MENTIONS
                        update.isDm -> DIRECT_MESSAGES
                        else -> GROUP_MESSAGES
                    }
            }
        }
    }
}
