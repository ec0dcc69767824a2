/*
 * Wraps a participant comparator so that pairs it ranks equal are then ordered by reactedAt,
 * ascending, earliest first.
 */
package dev.ipf.whitenoise.android.state

import kotlin.comparisons.compareValues

internal class ReactedAtThenComparator(
    private val previous: Comparator<ReactionParticipant>,
) : Comparator<ReactionParticipant> {
    override fun compare(a: ReactionParticipant, b: ReactionParticipant): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) previousResult else compareValues(a.reactedAt, b.reactedAt)
    }
}
