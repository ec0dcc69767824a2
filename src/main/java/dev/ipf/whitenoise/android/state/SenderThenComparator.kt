/*
 * Breaks ties left by the previous participant comparator by sender, compared in lowercase so that
 * case alone never changes the order.
 */
package dev.ipf.whitenoise.android.state

import kotlin.comparisons.compareValues

internal class SenderThenComparator(
    private val previous: Comparator<ReactionParticipant>,
) : Comparator<ReactionParticipant> {
    override fun compare(a: ReactionParticipant, b: ReactionParticipant): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) {
            previousResult
        } else {
            // Lowercasing keeps this consistent with MineFirstComparator's case-insensitive sender
            // match.
            compareValues(a.sender.lowercase(), b.sender.lowercase())
        }
    }
}
