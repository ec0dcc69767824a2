package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AccountSummaryFfi

/**
 * Re-applies the privacy runtime configuration if this account is the active one.
 */
internal suspend fun WhiteNoiseAppState.configurePrivacyIfActive(summary: AccountSummaryFfi) {
    // Accounts other than the active one are skipped, so a non-active account never changes the
    // privacy runtime.
    if (activeAccountRef == summary.label) {
        configurePrivacyRuntime()
    }
}
