/*
 * Bundles the app state, the in-flight action, the entered identity, the error resource and the
 * context into a no-argument callback. Invoking it hands all of them unchanged to startImport.
 */
package dev.ipf.whitenoise.android.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.onboarding.OnboardingAction

/**
 * Implementing the function type lets an instance be passed wherever a () -> Unit callback is
 * expected.
 */
internal class AddIdentityStartImport(
    private val appState: WhiteNoiseAppState,
    private val inFlightAction: MutableState<OnboardingAction>,
    private val identity: MutableState<String>,
    private val importErrorRes: MutableState<Int?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        startImport(
            appState = appState,
            inFlightAction = inFlightAction,
            identity = identity,
            importErrorRes = importErrorRes,
            context = context,
        )
    }
}
