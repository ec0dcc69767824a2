/*
 * Puts reactions sent by the given identity ahead of everyone else's, matching the sender without
 * regard to case.
 */
package dev.ipf.whitenoise.android.state

import kotlin.comparisons.compareValues

internal class MineFirstComparator(
    private val mine: String,
) : Comparator<ReactionParticipant> {
    override fun compare(a: ReactionParticipant, b: ReactionParticipant): Int {
        // Since false sorts before true, a sender matching mine yields false and comes first; two
        // of mine, or two others, compare equal.
        val aNotMine = !a.sender.equals(mine, ignoreCase = true)
        val bNotMine = !b.sender.equals(mine, ignoreCase = true)
        return compareValues(aNotMine, bNotMine)
    }
}
