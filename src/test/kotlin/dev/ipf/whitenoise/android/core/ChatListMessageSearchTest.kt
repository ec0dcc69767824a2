/*
 * Tests the two chat-list search helpers on hand-built rows. One helper picks the newest record
 * whose body matches and that is eligible. The other cuts a snippet around a hit, marking the cut
 * ends with ellipses.
 */
package dev.ipf.whitenoise.android.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChatListMessageSearchTest {
    /**
     * The defaults (kind 9, not deleted) make a row eligible, so each row sets only the field it
     * is testing.
     */
    private class Row(
        override val messageIdHex: String,
        override val plaintext: String,
        override val timelineAt: ULong,
        override val kind: ULong = 9UL,
        override val deleted: Boolean = false,
    ) : ChatListMessageSearch.SearchableRecord

    @Test
    fun newestChatMessageMatchesSkippingDeletedAndOtherKinds() {
        val rows = listOf(
            Row("a", "Lunch at noon?", 1UL),
            Row("b", "lunch moved", 5UL, deleted = true),
            Row("c", "lunch", 6UL, kind = 7UL),
            Row("d", "LUNCH is ready", 3UL),
        )
        // Trace: b (at 5) is deleted and c (at 6) is kind 7, so both are skipped; of a (at 1) and
        // d (at 3), d is newer, and its "LUNCH" shows matching ignores case.
        assertEquals("d", ChatListMessageSearch.firstEligibleBodyMatch(rows, "lunch")?.messageIdHex)
        assertNull(ChatListMessageSearch.firstEligibleBodyMatch(rows, "dinner"))
    }

    @Test
    fun snippetCutsLongBodiesAroundTheHit() {
        // The hit sits 41 characters in and is followed by 100 more, so the snippet must be
        // trimmed on both sides.
        val body = "x".repeat(40) + "\nFind ME here" + "y".repeat(100)
        val snippet = ChatListMessageSearch.buildSnippet(body, "find me")!!
        assertEquals("Find ME", snippet.text.substring(snippet.matchStart, snippet.matchEnd))
        assertEquals('…', snippet.text.first())
        assertEquals('…', snippet.text.last())
        // In the body the hit follows a newline, but in the snippet the character before it is a
        // space.
        assertEquals(' ', snippet.text[snippet.matchStart - 1])
        assertNull(ChatListMessageSearch.buildSnippet(body, "absent"))
    }
}
