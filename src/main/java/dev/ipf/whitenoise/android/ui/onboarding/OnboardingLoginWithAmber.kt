/*
 * Starts the Amber login on the app state and resets the shared in-flight action to Idle in a
 * finally block, so failures and cancellation also release it.
 */
package dev.ipf.whitenoise.android.ui.onboarding

import androidx.compose.runtime.MutableState

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal class OnboardingLoginWithAmber(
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
