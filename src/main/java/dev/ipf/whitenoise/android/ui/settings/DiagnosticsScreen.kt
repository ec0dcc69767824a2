package dev.ipf.whitenoise.android.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.RelayHealthFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.SectionCard
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicLong

/** One line of the diagnostics log. */
internal data class DiagnosticLogEntry(val id: Long, val timeMillis: Long, val text: String)

// Ids of log lines, unique for the process so list keys never repeat.
private val nextLogId = AtomicLong(0)

/** The log keeps this many lines; older ones drop off. */
private const val MAX_LOG_ENTRIES = 200

/** Adds [text] as the newest line of the log held in [entries]. */
internal fun appendLog(entries: MutableState<List<DiagnosticLogEntry>>, text: String) {
    // Ids come from a counter shared by the whole process, so a line added after the screen is
    // reopened never reuses a key.
    val entry = DiagnosticLogEntry(nextLogId.incrementAndGet(), System.currentTimeMillis(), text)
    // Newest first. Once 200 lines are held, adding one drops the oldest (201 -> 200). A new list
    // is assigned rather than mutated, so Compose sees the change.
    entries.value = (listOf(entry) + entries.value).take(MAX_LOG_ENTRIES)
}

internal fun setSendingPing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setHealth(state: MutableState<RelayHealthFfi?>, value: RelayHealthFfi) {
    state.value = value
}

/** Names of diagnostic groups start with this (see [createDiagnosticGroup]). */
private const val DIAGNOSTIC_GROUP_PREFIX = "diagnostic-"

/**
 * The account's diagnostic group: an existing one (archived ones included) is reused, otherwise
 * a new one with no other members is created.
 */
internal suspend fun Marmot.groupIdFor(accountRef: String): String =
    chatList(accountRef, true).firstOrNull { it.groupName.startsWith(DIAGNOSTIC_GROUP_PREFIX) }?.groupIdHex
        ?: createDiagnosticGroup(accountRef)

/**
 * Confirms that a ping is stored in the diagnostic group (it holds nothing but pings). The group
 * is then archived, so it stays out of the chat list.
 */
internal suspend fun Marmot.confirmPing(accountRef: String, groupId: String) {
    // Only a message whose text starts with "ping at " counts. Any other message in the group is
    // ignored.
    val pinged = messages(accountRef, groupId, null).any { it.plaintext.startsWith("ping at ") }
    // Throws IllegalStateException when no ping is found, so the group is then not archived.
    check(pinged) { "ping not found in diagnostic group" }
    // Archiving does not lose the group: groupIdFor also searches archived chats, so the next ping
    // reuses it.
    archiveGroup(accountRef, groupId)
}

/**
 * Diagnostics: send a ping to oneself through a diagnostic group, the relay pool's health, and
 * the live log of runtime events.
 */
@Composable
fun DiagnosticsScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val entries = remember { mutableStateOf<List<DiagnosticLogEntry>>(emptyList()) }
    val sendingPing = remember { mutableStateOf(false) }
    val health = remember { mutableStateOf<RelayHealthFfi?>(null) }
    // stringResource can only be called during composition, so the texts used later inside
    // coroutines are resolved here.
    val sentPingFormat = stringResource(R.string.diagnostic_sent_ping_to_self)
    val sendToSelfFailedFormat = stringResource(R.string.diagnostic_send_to_self_failed)
    val streamFinished = stringResource(R.string.stream_finished)

    LaunchedEffect(Unit) {
        // On failure health stays null, and the summary shows whatever it shows for no data.
        runCatching { refreshRelayHealth(appState, health) }
    }
    // The live event log: one subscription while the screen is shown, destroyed when it leaves
    // (also when the coroutine is cancelled).
    LaunchedEffect(Unit) {
        val subscription = appState.marmotIo { openEventsSubscription(this) }
        try {
            while (true) {
                // A null event means the stream ended. The loop stops and one "stream finished"
                // line is logged.
                val event = nextEvent(subscription) ?: break
                appendLog(entries, event.toString())
            }
            appendLog(entries, streamFinished)
        } finally {
            // When the screen leaves, this coroutine is already cancelled. Without NonCancellable
            // the suspending cleanup would throw at once and the subscription would never be
            // destroyed.
            withContext(NonCancellable) { destroySubscription(subscription) }
        }
    }

    BackHandler(onBack = onBack)
    SettingsDetailScaffold(R.string.diagnostics, onBack) { modifier ->
        LazyColumn(modifier) {
            item {
                SectionCard(title = stringResource(R.string.send_to_self)) {
                    // The button is disabled while a ping is in flight or no account is active.
                    // The flag is set before the launch, so a quick second tap cannot start
                    // another send.
                    Button(
                        enabled = !sendingPing.value && appState.activeAccountRef != null,
                        onClick = {
                            setSendingPing(sendingPing, true)
                            scope.launch {
                                sendSelfPing(appState, sendingPing, sentPingFormat, entries, sendToSelfFailedFormat)
                            }
                        },
                    ) {
                        Text(stringResource(R.string.send_to_self))
                    }
                }
            }
            item {
                SectionCard(title = stringResource(R.string.relay_health)) {
                    RelayHealthSummary(health.value)
                    OutlinedButton(onClick = { scope.launch { runCatching { refreshRelayHealth(appState, health) } } }) {
                        Text(stringResource(R.string.refresh))
                    }
                }
            }
            item {
                Text(
                    stringResource(R.string.event_log),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // The placeholder is shown only until the first event arrives, including the "stream
            // finished" line.
            if (entries.value.isEmpty()) {
                item {
                    Text(
                        stringResource(R.string.waiting_for_events),
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Keying by the unique id keeps rows stable when each new line shifts the list down by
            // one.
            items(entries.value, key = { it.id }) { entry ->
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(entry.text, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
