/*
 * Signs out and wipes the active account: null shows the failure message, a clean wipe report
 * shows success, and an unclean one is left in pendingWipeReport.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.wipeReport

internal suspend fun signOutAndWipe(appState: WhiteNoiseAppState) {
    try {
        when (val outcome = appState.signOutAndWipeActiveAccount()) {
            null -> appState.present(R.string.toast_couldnt_wipe_account, true)
            else -> {
                val report = wipeReport(outcome)
                if (report.clean) {
                    appState.present(R.string.toast_signed_out_and_wiped)
                } else {
                    appState.pendingWipeReport = report
                }
            }
        }
    } finally {
        // In finally so the flag clears even if wiping throws.
        appState.wipeInProgress = false
    }
}
