/*
 * Lets the user edit the active account's two relay lists and see the relay pool's health. The
 * lists, the selected tab, the pending URL, a saving flag and the health snapshot live in
 * remembered MutableState holders. A LaunchedEffect keyed on a reload counter fills the lists and
 * health, and the refresh button increments the counter. Add and remove work from the list shown
 * for the selected tab and pass the holders to saveRelayAddition or saveRelayRemoval in a
 * coroutine, setting saving first so all edit buttons disable. The small top-level helpers read
 * and write such holders, and reloadLists feeds accountRelayLists() through setLists.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AccountRelayListsFfi
import dev.ipf.marmotkit.RelayHealthFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.RelayListKind
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.SectionCard
import kotlinx.coroutines.launch

/** Re-reads the active account's relay lists into [lists]. */
internal suspend fun reloadLists(appState: WhiteNoiseAppState, lists: MutableState<AccountRelayListsFfi?>) {
    setLists(lists, appState.accountRelayLists())
}

/**
 * Reads the holder when called, so code running later sees a tab change made in the meantime.
 */
internal fun selectedKindValue(state: MutableState<RelayListKind>): RelayListKind = state.value

/**
 * Writes through the holder, so every composable reading it recomposes; null is allowed and shows
 * as empty lists.
 */
internal fun setLists(state: MutableState<AccountRelayListsFfi?>, value: AccountRelayListsFfi?) {
    state.value = value
}

internal fun setPendingUrl(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** The relays of one list kind in [lists]. */
private fun relaysOf(lists: AccountRelayListsFfi?, kind: RelayListKind): List<String> = when (kind) {
    // A null lists value or a missing list gives an empty list, so 'no relays' shows until loading
    // finishes.
    RelayListKind.Nip65 -> lists?.nip65?.relays.orEmpty()
    RelayListKind.Inbox -> lists?.inbox?.relays.orEmpty()
}

/**
 * The active account's NIP-65 and inbox relay lists: add and remove relays (each change
 * republishes the list), reload the lists, and the connection health of the relay pool.
 */
@Composable
internal fun RelaysScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // null until the first load finishes; the missing-lists warning stays hidden until then.
    val lists = remember { mutableStateOf<AccountRelayListsFfi?>(null) }
    val selectedKind = remember { mutableStateOf(RelayListKind.Nip65) }
    val pendingUrl = remember { mutableStateOf("") }
    // Gates every delete button and the add button; it is set to true on tap and cleared only by
    // the save functions it is passed to.
    val saving = remember { mutableStateOf(false) }
    val health = remember { mutableStateOf<RelayHealthFfi?>(null) }
    var reload by remember { mutableIntStateOf(0) }

    // Each change of reload cancels a running pass and starts again; the lists load before the
    // health, and only the health load is wrapped in runCatching.
    LaunchedEffect(reload) {
        reloadRelayLists(appState, lists)
        runCatching { loadRelayHealth(appState, health) }
    }

    // current is derived on each recomposition from the loaded lists and the selected tab, and the
    // add and remove clicks capture that snapshot.
    SettingsDetailScaffold(R.string.relays, onBack) { modifier ->
        val current = relaysOf(lists.value, selectedKind.value)
        LazyColumn(modifier) {
            item {
                // The index is the enum ordinal, so the order of the Tab calls must match the
                // declaration order of RelayListKind.
                TabRow(selectedTabIndex = selectedKind.value.ordinal) {
                    Tab(
                        selected = selectedKind.value == RelayListKind.Nip65,
                        onClick = { selectedKind.value = RelayListKind.Nip65 },
                        text = { Text(stringResource(R.string.nip_65)) },
                    )
                    Tab(
                        selected = selectedKind.value == RelayListKind.Inbox,
                        onClick = { selectedKind.value = RelayListKind.Inbox },
                        text = { Text(stringResource(R.string.inbox)) },
                    )
                }
            }
            item {
                // The warning appears only for loaded lists whose complete flag is false, not
                // while nothing is loaded.
                ListItem(
                    headlineContent = { Text(stringResource(R.string.account_relay_lists)) },
                    supportingContent = {
                        val loaded = lists.value
                        if (loaded != null && !loaded.complete) {
                            Text(stringResource(R.string.missing_relay_lists), color = MaterialTheme.colorScheme.error)
                        }
                    },
                    trailingContent = {
                        IconButton(onClick = { reload++ }) {
                            Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.refresh))
                        }
                    },
                )
            }
            // An empty selected list gets a 'no relays' row; otherwise each relay's delete button
            // passes the shown list and that relay to saveRelayRemoval.
            if (current.isEmpty()) {
                item { Text(stringResource(R.string.no_relays), modifier = Modifier.padding(16.dp)) }
            }
            // No keys: a list may hold the same relay twice (additions are not de-duplicated).
            items(current) { relay ->
                ListItem(
                    headlineContent = { Text(relay) },
                    trailingContent = {
                        IconButton(
                            enabled = !saving.value,
                            onClick = {
                                saving.value = true
                                scope.launch { saveRelayRemoval(appState, current, relay, selectedKind, lists, saving) }
                            },
                        ) {
                            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.remove_relay))
                        }
                    },
                )
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = pendingUrl.value,
                        onValueChange = { pendingUrl.value = it },
                        label = { Text(stringResource(R.string.relay)) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // Enabled only while not saving and with non-blank text; the text is trimmed
                    // before saving, so surrounding spaces never reach the list.
                    Button(
                        enabled = !saving.value && pendingUrl.value.isNotBlank(),
                        onClick = {
                            saving.value = true
                            val trimmed = pendingUrl.value.trim()
                            scope.launch {
                                // The kind is passed as its holder rather than as a value,
                                // together with the lists, the pending URL and the saving flag.
                                saveRelayAddition(appState, current, trimmed, selectedKind, lists, pendingUrl, saving)
                            }
                        },
                    ) {
                        Text(stringResource(R.string.add_relay))
                    }
                }
            }
            item {
                SectionCard(title = stringResource(R.string.relay_health)) {
                    RelayHealthSummary(health.value)
                }
            }
        }
    }
}

/** Counts of the relay pool by connection state, or a placeholder before the first snapshot. */
@Composable
internal fun RelayHealthSummary(health: RelayHealthFfi?) {
    if (health == null) {
        Text(stringResource(R.string.no_relay_snapshot_yet))
        return
    }
    Text("${stringResource(R.string.total)}: ${health.totalRelays}")
    Text("${stringResource(R.string.connected)}: ${health.connected}")
    // Counts waiting connections too: 2 connecting, 1 pending and 0 initialized show as 3.
    Text("${stringResource(R.string.connecting)}: ${health.connecting + health.pending + health.initialized}")
    // Folds four states into one count: 1 disconnected, 0 terminated, 2 banned and 1 sleeping show
    // as 4.
    Text("${stringResource(R.string.disconnected)}: ${health.disconnected + health.terminated + health.banned + health.sleeping}")
    Text("${stringResource(R.string.attempts)}: ${health.connectionAttempts}")
    Text("${stringResource(R.string.successes)}: ${health.connectionSuccesses}")
}
