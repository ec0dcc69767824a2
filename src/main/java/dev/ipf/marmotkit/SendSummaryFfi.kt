/*
 * Pairs an unsigned published count with a list of message ID strings.
 */
package dev.ipf.marmotkit

public data class SendSummaryFfi(
    var published: kotlin.UInt,
    var messageIds: List<kotlin.String>,
) {
    companion object
}
