/*
 * Pairs an export switch with an unsigned interval in seconds.
 */
package dev.ipf.marmotkit

data class RelayTelemetrySettingsFfi (
    var exportEnabled: kotlin.Boolean,
    var exportIntervalSeconds: kotlin.ULong
) {
    companion object
}
