/*
 * Shows the data settings for audit logs and telemetry and sends each change to the app state in a
 * coroutine. On entry the screen asks the app state once to load the privacy settings, and any
 * failure is swallowed. Each switch shows the loaded value and stays disabled until that value is
 * non-null. Every action first sets a busy flag, then launches its helper with that flag in the
 * composition's scope. The audit log switch and the delete button share one flag, so neither can
 * start while the other runs; telemetry has its own flag.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.SectionCard
import kotlinx.coroutines.launch

/**
 * Data: audit logs (on/off, delete the files on this device) and relay telemetry (on/off). Each
 * control is disabled while its change runs.
 */
@Composable
internal fun DataSettingsScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) {
    // Tied to this composition: leaving the screen cancels any change still running.
    val scope = rememberCoroutineScope()
    // One flag per section, so a telemetry change never disables the audit log controls and vice
    // versa.
    val auditLogsBusy = remember { mutableStateOf(false) }
    val telemetryBusy = remember { mutableStateOf(false) }
    // Reads the current settings from the core (and applies them to its runtime).
    LaunchedEffect(Unit) {
        // A failed load leaves the settings as they were; if they were null, both switches stay
        // disabled.
        runCatching { appState.configurePrivacyRuntime() }
    }
    SettingsDetailScaffold(R.string.data_and_storage, onBack) { modifier ->
        Column(modifier.verticalScroll(rememberScrollState())) {
            SectionCard(title = stringResource(R.string.audit_logs)) {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.audit_logs)) },
                    supportingContent = { Text(stringResource(R.string.audit_logs_settings_subtitle)) },
                    trailingContent = {
                        Switch(
                            checked = appState.auditLogSettings?.enabled == true,
                            enabled = !auditLogsBusy.value && appState.auditLogSettings != null,
                            onCheckedChange = { enabled ->
                                auditLogsBusy.value = true
                                scope.launch { setAuditLogsEnabledWhileBusy(appState, enabled, auditLogsBusy) }
                            },
                        )
                    },
                )
                Text(
                    stringResource(R.string.delete_audit_logs_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Unlike the switch, the delete button does not wait for the settings to load;
                // only the busy flag gates it.
                OutlinedButton(
                    enabled = !auditLogsBusy.value,
                    onClick = {
                        auditLogsBusy.value = true
                        scope.launch { deleteAuditLogsWhileBusy(appState, auditLogsBusy) }
                    },
                ) {
                    Text(stringResource(R.string.delete_audit_logs))
                }
            }
            // Gated like the audit log switch, by its own busy flag and by telemetrySettings being
            // loaded.
            SectionCard(title = stringResource(R.string.telemetry)) {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.telemetry)) },
                    supportingContent = { Text(stringResource(R.string.telemetry_settings_subtitle)) },
                    trailingContent = {
                        Switch(
                            checked = appState.telemetrySettings?.exportEnabled == true,
                            enabled = !telemetryBusy.value && appState.telemetrySettings != null,
                            onCheckedChange = { enabled ->
                                telemetryBusy.value = true
                                scope.launch { setTelemetryEnabledWhileBusy(appState, enabled, telemetryBusy) }
                            },
                        )
                    },
                )
            }
        }
    }
}
