/*
 * Orders tallies by count from highest to lowest; the swapped arguments to compareValues reverse
 * the natural ascending order.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.core.ReactionTally
import kotlin.comparisons.compareValues

internal class RecomputedTallyCountDescendingComparator : Comparator<ReactionTally> {
    override fun compare(a: ReactionTally, b: ReactionTally): Int =
        compareValues(b.count, a.count)
}
