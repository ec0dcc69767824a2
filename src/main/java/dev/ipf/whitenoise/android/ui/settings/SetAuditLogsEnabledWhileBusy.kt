/*
 * Applies the audit-log enabled setting, then clears the caller's busy flag.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.runtime.MutableState
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState

internal suspend fun setAuditLogsEnabledWhileBusy(
    appState: WhiteNoiseAppState,
    enabled: Boolean,
    auditLogsBusy: MutableState<Boolean>,
) {
    // The flag is reset in finally, so a failed or cancelled update still releases it.
    try {
        appState.setAuditLogsEnabled(enabled)
    } finally {
        auditLogsBusy.value = false
    }
}
