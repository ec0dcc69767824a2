/*
 * Switches the active account for a notification navigation step. The wrapper defers that suspend
 * call as a block for the app state to launch as a mutation.
 */
package dev.ipf.whitenoise.android.ui.navigation

import dev.ipf.whitenoise.android.notifications.NotificationNavStep
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

suspend fun switchAccountStep(appState: WhiteNoiseAppState, step: NotificationNavStep.SwitchAccount) {
    appState.setActiveAccount(step.accountRef)
}

/** [switchAccountStep] as a block for `appState.launchMutation`. */
fun switchAccountMutation(
    appState: WhiteNoiseAppState,
    step: NotificationNavStep.SwitchAccount,
): suspend () -> Unit = { switchAccountStep(appState, step) }
