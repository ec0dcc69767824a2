/*
 * Loads relay health through the app state's marmotIo runner and stores the result in Compose
 * state.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.runtime.MutableState
import dev.ipf.marmotkit.RelayHealthFfi
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun loadRelayHealth(appState: WhiteNoiseAppState, health: MutableState<RelayHealthFfi?>) {
    // Inside the lambda, this is the Marmot instance handed to fetchRelayHealth.
    val result = appState.marmotIo { fetchRelayHealth(this) }
    // Writing the state value makes composables that read it recompose.
    health.value = result
}
