/*
 * Reads the relay-telemetry settings; TelemetryUpdatedSettings can take the result as its current
 * value.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.RelayTelemetrySettingsFfi

/**
 * Current relay-telemetry settings read.
 */
internal class TelemetryCurrentSettings {
    suspend operator fun invoke(marmot: Marmot): RelayTelemetrySettingsFfi = marmot.relayTelemetrySettings()
}
