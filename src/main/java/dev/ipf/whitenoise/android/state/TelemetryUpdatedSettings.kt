package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.RelayTelemetrySettingsFfi

/**
 * Relay-telemetry enable/disable, carrying the current export interval forward.
 */
internal class TelemetryUpdatedSettings(
    private val enabled: Boolean,
    private val current: RelayTelemetrySettingsFfi,
) {
    /**
     * Only enabled changes; exportIntervalSeconds is copied from current, and exportIntervalNsec
     * is always sent as null, so a stale current overwrites any newer interval.
     */
    suspend operator fun invoke(marmot: Marmot): RelayTelemetrySettingsFfi =
        marmot.setRelayTelemetrySettings(
            RelayTelemetrySettingsFfi(
                enabled = enabled,
                exportIntervalSeconds = current.exportIntervalSeconds,
                exportIntervalNsec = null,
            ),
        )
}
