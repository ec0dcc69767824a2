/*
 * Signs out the active account, optionally deleting key packages, and shows a message matching how
 * complete the sign-out was.
 */
package dev.ipf.whitenoise.android.ui.settings

import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.SignOutCompletion
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun signOutFromSettings(
    appState: WhiteNoiseAppState,
    deleteKeyPackagesOnSignOut: Boolean,
) {
    try {
        when (appState.signOutActiveAccount(deleteKeyPackagesOnSignOut)) {
            SignOutCompletion.Complete -> appState.present(R.string.toast_signed_out)
            SignOutCompletion.RelayCleanupPending ->
                appState.present(R.string.toast_signed_out_locally_relay_retry)
            // A null completion shows no message.
            null -> Unit
        }
    } finally {
        // Cleared in finally, so a thrown sign-out still ends the in-progress state.
        appState.signOutInProgress = false
    }
}
