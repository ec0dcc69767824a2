/*
 * Dismisses the notifications of one conversation, named by account and group, through the app
 * state.
 */
package dev.ipf.whitenoise.android.notifications

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun WhiteNoiseAppState.dismissActiveConversationNotifications(
    account: String,
    group: String,
) {
    dismissConversationNotifications(account, group)
}
