package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AccountSummaryFfi

/**
 * Refreshes local notification settings if this account is the active one.
 */
internal suspend fun WhiteNoiseAppState.refreshNotificationsIfActive(summary: AccountSummaryFfi) {
    // Only the active account's notification settings are refreshed locally; other accounts are
    // left untouched.
    if (activeAccountRef == summary.label) {
        refreshLocalNotificationSettings()
    }
}
