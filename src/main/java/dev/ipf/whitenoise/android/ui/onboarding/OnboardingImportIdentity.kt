/*
 * Imports an identity from the entered value. On a successful login it clears the clipboard, and
 * otherwise it stores an error string resource. Either way, the finally block resets the in-flight
 * action to Idle.
 */
package dev.ipf.whitenoise.android.ui.onboarding

import android.content.Context

import androidx.compose.runtime.MutableState

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.clearSensitiveClipboard

internal class OnboardingImportIdentity(
    private val appState: WhiteNoiseAppState,
    private val value: String,
    private val context: Context,
    private val importErrorRes: MutableState<Int?>,
    private val inFlightAction: MutableState<OnboardingAction>,
) {
    suspend operator fun invoke() {
        try {
            val isLoggedIn = appState.importIdentity(value)
            if (isLoggedIn) {
                // This runs only when importIdentity reports a login, so a failed import leaves
                // the clipboard as it is.
                clearSensitiveClipboard(context)
            } else {
                // The message resource is chosen from the same value that failed to import.
                importErrorRes.value = importIdentityErrorRes(value)
            }
        } finally {
            inFlightAction.value = OnboardingAction.Idle
        }
    }
}
