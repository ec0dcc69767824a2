/*
 * Warms the summary's account profile only when its label matches the active account reference.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AccountSummaryFfi

internal suspend fun WhiteNoiseAppState.warmProfileIfActive(summary: AccountSummaryFfi) {
    if (activeAccountRef == summary.label) {
        warmProfile(summary.accountIdHex)
    }
}
