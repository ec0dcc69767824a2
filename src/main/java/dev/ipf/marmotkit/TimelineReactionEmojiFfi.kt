/*
 * One emoji with an unsigned count and its list of senders.
 */
package dev.ipf.marmotkit

data class TimelineReactionEmojiFfi (
    var emoji: kotlin.String, 
    var count: kotlin.UInt, 
    var senders: List<kotlin.String>
) {
    companion object
}
