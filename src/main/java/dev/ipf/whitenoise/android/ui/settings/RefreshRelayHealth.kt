/*
 * Fetches relay health through the app state's marmotIo call and passes the result, possibly null,
 * to setHealth with the given Compose state.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.runtime.MutableState

import dev.ipf.marmotkit.RelayHealthFfi
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun refreshRelayHealth(
    appState: WhiteNoiseAppState,
    healthState: MutableState<RelayHealthFfi?>,
) {
    setHealth(healthState, appState.marmotIo { relayHealth() })
}
