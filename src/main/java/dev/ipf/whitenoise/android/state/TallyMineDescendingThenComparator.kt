/*
 * Breaks ties left by the previous tally comparator on mine, with swapped arguments so the larger
 * value comes first. If mine is a Boolean, tallies marked mine precede the others.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.core.ReactionTally
import kotlin.comparisons.compareValues

internal class TallyMineDescendingThenComparator(
    private val previous: Comparator<ReactionTally>,
) : Comparator<ReactionTally> {
    override fun compare(a: ReactionTally, b: ReactionTally): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) previousResult else compareValues(b.mine, a.mine)
    }
}
