/*
 * Removes one relay URL from the list for the selected relay kind, saves it through the app state,
 * and passes the returned or re-fetched lists to setLists.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.runtime.MutableState
import dev.ipf.marmotkit.AccountRelayListsFfi
import dev.ipf.whitenoise.android.state.RelayListKind
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun saveRelayRemoval(
    appState: WhiteNoiseAppState,
    currentRelays: List<String>,
    relay: String,
    selectedKindState: MutableState<RelayListKind>,
    lists: MutableState<AccountRelayListsFfi?>,
    saving: MutableState<Boolean>,
) {
    try {
        // Minus removes only the first matching entry, so [a, b, a] - a gives [b, a]; an absent
        // relay leaves the list unchanged.
        val updated = currentRelays - relay
        val result = appState.setAccountRelays(selectedKindValue(selectedKindState), updated)
        // Re-fetch the lists when the update returns none.
        setLists(lists, result ?: appState.accountRelayLists())
    } finally {
        // Runs even when the save or re-fetch throws, so the saving flag is always cleared.
        setSaving(saving, false)
    }
}
