/*
 * Starts the Amber login from the profile's add-identity flow and reuses the onboarding in-flight
 * action type. The finally block returns the action to Idle even if the login throws or is
 * cancelled.
 */
package dev.ipf.whitenoise.android.ui.profile

import androidx.compose.runtime.MutableState

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.onboarding.OnboardingAction

internal class AddIdentityLoginWithAmber(
    private val appState: WhiteNoiseAppState,
    private val inFlightAction: MutableState<OnboardingAction>,
) {
    suspend operator fun invoke() {
        try {
            appState.loginWithAmber()
        } finally {
            inFlightAction.value = OnboardingAction.Idle
        }
    }
}
