package dev.ipf.whitenoise.android.core

import dev.ipf.marmotkit.TimelineReactionSummaryFfi

/** One emoji's reaction count on a message, and whether the active account is among the reactors. */
data class ReactionTally(
    val emoji: String,
    val count: Int,
    val mine: Boolean,
) {
    companion object {
        /**
         * Folds a message's reaction summary into tallies, one per emoji with a positive count, in
         * the summary's order (callers sort). An emoji counts as mine when the account is among
         * its senders or has a recorded reaction with it; ids compare ignoring case.
         */
        fun fromSummary(summary: TimelineReactionSummaryFfi, selfAccountIdHex: String?): List<ReactionTally> {
            val ownEmojis = if (selfAccountIdHex == null) {
                emptySet()
            } else {
                summary.userReactions
                    .filter { it.sender.equals(selfAccountIdHex, ignoreCase = true) }
                    .mapTo(HashSet()) { it.emoji }
            }
            return summary.byEmoji
                .filter { it.count > 0u }
                .map { entry ->
                    val mine = selfAccountIdHex != null &&
                        (entry.emoji in ownEmojis || entry.senders.any { it.equals(selfAccountIdHex, ignoreCase = true) })
                    ReactionTally(entry.emoji, entry.count.toInt(), mine)
                }
        }
    }
}
