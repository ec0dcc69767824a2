/*
 * Chains an emoji tie-break onto another participant comparator. The previous ordering decides
 * first, and only pairs it ranks equal are then ordered by emoji, ascending.
 */
package dev.ipf.whitenoise.android.state

import kotlin.comparisons.compareValues

internal class EmojiThenComparator(
    private val previous: Comparator<ReactionParticipant>,
) : Comparator<ReactionParticipant> {
    override fun compare(a: ReactionParticipant, b: ReactionParticipant): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) previousResult else compareValues(a.emoji, b.emoji)
    }
}
