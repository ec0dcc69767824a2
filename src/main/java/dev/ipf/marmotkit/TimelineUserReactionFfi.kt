package dev.ipf.marmotkit

/**
 * Mutable record of one reaction: two message id strings, the sender, the emoji, and reactedAt as
 * an unsigned 64-bit number.
 */
data class TimelineUserReactionFfi (
    var reactionMessageIdHex: kotlin.String, 
    var targetMessageIdHex: kotlin.String, 
    var sender: kotlin.String, 
    var emoji: kotlin.String, 
    var reactedAt: kotlin.ULong

) {
    

    companion object
    
}
