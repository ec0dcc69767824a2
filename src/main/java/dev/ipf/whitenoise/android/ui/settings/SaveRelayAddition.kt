/*
 * Appends one relay URL to the list for the selected relay kind, saves it through the app state,
 * and passes the returned or re-fetched lists to setLists.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.runtime.MutableState
import dev.ipf.marmotkit.AccountRelayListsFfi
import dev.ipf.whitenoise.android.state.RelayListKind
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun saveRelayAddition(
    appState: WhiteNoiseAppState,
    currentRelays: List<String>,
    trimmed: String,
    selectedKindState: MutableState<RelayListKind>,
    lists: MutableState<AccountRelayListsFfi?>,
    pendingUrl: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        // List plus element returns a new list with trimmed at the end; an already present URL is
        // not filtered and would appear twice.
        val updated = currentRelays + trimmed
        val result = appState.setAccountRelays(selectedKindValue(selectedKindState), updated)
        // Re-fetch the lists when the update returns none.
        setLists(lists, result ?: appState.accountRelayLists())
        // The pending URL is cleared only when the update returned lists, so a null result keeps
        // the typed text.
        if (result != null) setPendingUrl(pendingUrl, "")
    } finally {
        // Runs even when the save or re-fetch throws, so the saving flag is always reset.
        setSaving(saving, false)
    }
}
