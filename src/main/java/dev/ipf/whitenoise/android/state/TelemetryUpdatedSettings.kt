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
     * Only exportEnabled changes; exportIntervalSeconds is copied from current, so a stale current
     * overwrites any newer interval.
     */
    suspend operator fun invoke(marmot: Marmot): RelayTelemetrySettingsFfi =
        marmot.setRelayTelemetrySettings(
            RelayTelemetrySettingsFfi(
                exportEnabled = enabled,
                exportIntervalSeconds = current.exportIntervalSeconds,
            ),
        )
}
