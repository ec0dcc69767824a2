/*
 * Deletes the audit logs, then clears the caller's busy flag.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.runtime.MutableState
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun deleteAuditLogsWhileBusy(
    appState: WhiteNoiseAppState,
    auditLogsBusy: MutableState<Boolean>,
) {
    // The flag is reset in finally, so it clears even if deletion throws or is cancelled.
    try {
        appState.deleteAuditLogs()
    } finally {
        auditLogsBusy.value = false
    }
}
