/*
 * Tests how ReactionTally turns a core reaction summary into display tallies. Tallies with a zero
 * count are dropped. An emoji is marked mine when the user's id appears either in that emoji's
 * reactor list or in the user's own reactions. With no user, nothing is marked mine.
 */
package dev.ipf.whitenoise.android.core

import dev.ipf.marmotkit.TimelineReactionEmojiFfi
import dev.ipf.marmotkit.TimelineReactionSummaryFfi
import dev.ipf.marmotkit.TimelineUserReactionFfi
import org.junit.Assert.assertEquals
import org.junit.Test

class ReactionTallyTest {
    @Test
    fun tallyMarksOwnEmojisAndSkipsEmptyCounts() {
        // The user's id is uppercase while the summary holds lowercase ids, so the match must
        // ignore case.
        val me = "AA".repeat(32)
        val summary = TimelineReactionSummaryFfi(
            byEmoji = listOf(
                TimelineReactionEmojiFfi("👍", 2u, listOf("bb", me.lowercase())),
                TimelineReactionEmojiFfi("🎉", 1u, emptyList()),
                TimelineReactionEmojiFfi("😢", 0u, emptyList()),
            ),
            userReactions = listOf(TimelineUserReactionFfi("r1", "m1", me.lowercase(), "🎉", 1UL)),
        )
        // Trace: 👍 is mine through its reactor list, 🎉 through userReactions despite its empty
        // list, and 😢, with a count of 0, is left out.
        assertEquals(
            listOf(ReactionTally("👍", 2, mine = true), ReactionTally("🎉", 1, mine = true)),
            ReactionTally.fromSummary(summary, me),
        )
        assertEquals(listOf(false, false), ReactionTally.fromSummary(summary, null).map { it.mine })
    }
}
