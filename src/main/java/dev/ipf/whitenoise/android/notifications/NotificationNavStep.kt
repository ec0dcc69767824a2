package dev.ipf.whitenoise.android.notifications

/**
 * The next thing the shell does to bring a tapped notification's conversation on screen.
 */
sealed interface NotificationNavStep {
    /** The notification belongs to another account on this device; make it active first. */
    data class SwitchAccount(val accountRef: String) : NotificationNavStep

    /** The right account is active but its chat list is not loaded yet. */
    data object AwaitChatList : NotificationNavStep

    /** Open the conversation; reading runs through the announced message when there is one. */
    data class OpenConversation(
        val groupIdHex: String,
        val readThroughMessageIdHex: String?,
    ) : NotificationNavStep

    /** The account is no longer on this device. */
    data object MissingAccount : NotificationNavStep

    /** The account's loaded chat list has no such conversation. */
    data object MissingConversation : NotificationNavStep
}

/**
 * Resolves one routing step for [target]. The account is checked before the chat list, so a
 * list loaded for another account is never searched for the conversation.
 */
fun resolveNotificationNav(
    target: NotificationTarget,
    knownAccountLabels: Set<String>,
    activeAccountRef: String?,
    chatListReady: Boolean,
    knownGroupIdHexes: Set<String>,
): NotificationNavStep = when {
    // Checked first, so no switch is attempted to an account that is gone, whichever account is
    // active.
    target.accountRef !in knownAccountLabels -> NotificationNavStep.MissingAccount
    // A null active account also differs from the target, so it yields SwitchAccount.
    activeAccountRef != target.accountRef -> NotificationNavStep.SwitchAccount(target.accountRef)
    // While the list is not ready, an absent group could not be told from one not yet loaded.
    !chatListReady -> NotificationNavStep.AwaitChatList
    target.groupIdHex !in knownGroupIdHexes -> NotificationNavStep.MissingConversation
    else -> NotificationNavStep.OpenConversation(
        groupIdHex = target.groupIdHex,
        readThroughMessageIdHex = target.messageIdHex,
    )
}
