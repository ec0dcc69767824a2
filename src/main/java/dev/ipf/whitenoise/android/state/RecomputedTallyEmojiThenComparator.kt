/*
 * Adds an emoji tie-break after another tally comparator. Tallies with equal earlier keys, such as
 * the same count, are then ordered by emoji, ascending.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.core.ReactionTally
import kotlin.comparisons.compareValues

internal class RecomputedTallyEmojiThenComparator(
    private val previous: Comparator<ReactionTally>,
) : Comparator<ReactionTally> {
    override fun compare(a: ReactionTally, b: ReactionTally): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) previousResult else compareValues(a.emoji, b.emoji)
    }
}
