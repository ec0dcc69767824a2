/*
 * Syncs native push registration only when the summary's label matches the active account
 * reference.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AccountSummaryFfi

internal suspend fun WhiteNoiseAppState.syncPushIfActive(summary: AccountSummaryFfi) {
    if (activeAccountRef == summary.label) {
        syncNativePushRegistrationIfEnabled()
    }
}
