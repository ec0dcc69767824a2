package dev.ipf.whitenoise.android.notifications

/**
 * Clears every notification for the group the user is currently viewing.
 */
internal suspend fun WhiteNoiseAppState.dismissActiveConversationNotifications(
    account: String,
    group: String,
) {
    dismissConversationNotifications(account, group)
}
