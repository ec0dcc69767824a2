/*
 * Passes appState and the lists state unchanged to reloadLists and returns whatever that call
 * returns.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.runtime.MutableState
import dev.ipf.marmotkit.AccountRelayListsFfi
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun reloadRelayLists(
    appState: WhiteNoiseAppState,
    lists: MutableState<AccountRelayListsFfi?>,
) = reloadLists(appState, lists)
