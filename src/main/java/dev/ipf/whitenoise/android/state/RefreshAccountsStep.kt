package dev.ipf.whitenoise.android.state

/**
 * Refreshes the accounts list.
 */
internal suspend fun WhiteNoiseAppState.refreshAccountsStep() {
    // Wrapped as a step so it can be sequenced with other steps.
    refreshAccounts()
}
