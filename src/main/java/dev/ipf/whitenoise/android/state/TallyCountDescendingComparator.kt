/*
 * Orders tallies by count from highest to lowest; the swapped arguments to compareValues turn
 * ascending into descending.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.core.ReactionTally
import kotlin.comparisons.compareValues

internal class TallyCountDescendingComparator : Comparator<ReactionTally> {
    override fun compare(a: ReactionTally, b: ReactionTally): Int =
        compareValues(b.count, a.count)
}
