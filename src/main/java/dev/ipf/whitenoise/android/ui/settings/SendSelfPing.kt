/*
 * Pings the group found for the active account, confirms the ping, and logs success or failure to
 * the diagnostic entries.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.runtime.MutableState

import dev.ipf.whitenoise.android.core.IdentityFormatter
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun sendSelfPing(
    appState: WhiteNoiseAppState,
    sendingPing: MutableState<Boolean>,
    sentPingFormat: String,
    entries: MutableState<List<DiagnosticLogEntry>>,
    sendToSelfFailedFormat: String,
) {
    // Without an active account, nothing is sent or logged and only the flag is reset.
    val accountRef = appState.activeAccountRef ?: run {
        setSendingPing(sendingPing, false)
        return
    }
    try {
        // Any failing step skips the rest and logs its message, or the exception class name if the
        // message is null.
        runCatching {
            val groupId = appState.marmotIo { groupIdFor(accountRef) }
            appState.marmotIo { sendPing(accountRef, groupId) }
            appState.marmotIo { confirmPing(accountRef, groupId) }
            appendLog(entries, String.format(sentPingFormat, IdentityFormatter.short(groupId)))
        }.onFailure { error ->
            appendLog(
                entries,
                String.format(sendToSelfFailedFormat, error.message ?: error::class.java.simpleName),
            )
        }
    } finally {
        // Clears the sending flag on every exit path.
        setSendingPing(sendingPing, false)
    }
}
