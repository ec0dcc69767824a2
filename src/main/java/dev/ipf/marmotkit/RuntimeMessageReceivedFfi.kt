/*
 * Wraps a received message with its account hex id and label.
 */
package dev.ipf.marmotkit

data class RuntimeMessageReceivedFfi (
    var accountIdHex: kotlin.String,
    var accountLabel: kotlin.String,
    var message: ReceivedMessageFfi
) {
    companion object
}
