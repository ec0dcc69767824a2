/*
 * Wraps a projection update with its account hex id and label.
 */
package dev.ipf.marmotkit

data class RuntimeProjectionUpdateFfi (
    var accountIdHex: kotlin.String,
    var accountLabel: kotlin.String,
    var update: TimelineProjectionUpdateFfi
) {
    companion object
}
