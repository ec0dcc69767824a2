/*
 * Adds an emoji tie-break after another tally comparator, so tallies with equal earlier keys, such
 * as the same count, are ordered by emoji ascending.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.core.ReactionTally
import kotlin.comparisons.compareValues

internal class TallyEmojiThenComparator(
    private val previous: Comparator<ReactionTally>,
) : Comparator<ReactionTally> {
    override fun compare(a: ReactionTally, b: ReactionTally): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) previousResult else compareValues(a.emoji, b.emoji)
    }
}
