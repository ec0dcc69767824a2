/*
 * Tests MentionComposer's mention flow. First it finds the "@query" being typed at the cursor and
 * replaces it with a nostr:npub token. Then it renders known tokens as "@Name" chips and maps
 * cursor positions between the raw text and the rendered text.
 */
package dev.ipf.whitenoise.android.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MentionComposerTest {
    /**
     * The npub is shaped like a real one (the npub1 prefix plus 58 characters); only the shape
     * matters here.
     */
    private val npub = "npub1" + "q".repeat(58)
    private val alice = MentionComposer.Candidate("aa".repeat(32), npub, "Alice")

    @Test
    fun pickingAMemberEncodesTheTypedQueryAsAToken() {
        // The cursor at 6 is the end of "hi @al", so the query is the text after '@'.
        assertEquals("al", MentionComposer.mentionQuery("hi @al", 6))
        // An '@' inside a word, as in an email address, does not start a mention.
        assertNull(MentionComposer.mentionQuery("mail@al", 7))
        val inserted = MentionComposer.insertMention("hi @al!", 6, alice)
        // "@al" becomes the token plus one space, and the "!" after the cursor is kept; the cursor
        // lands after that space: 3 for "hi " plus 6 for "nostr:" plus the npub plus 1.
        assertEquals("hi nostr:$npub !", inserted.text)
        assertEquals(9 + npub.length + 1, inserted.cursor)
    }

    @Test
    fun knownTokensShowAsNamesWithCursorMapping() {
        // The second token's npub belongs to no candidate, so it must stay raw in the rendered
        // text.
        val text = "hi nostr:$npub ok nostr:npub1" + "p".repeat(58)
        val rendered = MentionComposer.visualText(text, MentionComposer.candidatesByNpub(listOf(alice)))
        assertEquals("hi @Alice ok nostr:npub1" + "p".repeat(58), rendered.text)
        // "@Alice" takes indices 3 through 8 of the rendered text.
        assertEquals(listOf(3..8), rendered.ranges.map { it.transformed })
        val tokenEnd = 3 + "nostr:".length + npub.length
        // Inside the token lands after the chip; text after it shifts by the size difference.
        assertEquals(9, rendered.originalToTransformed(10))
        // One character past the token's end maps to 10, since the chip ends at 9.
        assertEquals(10, rendered.originalToTransformed(tokenEnd + 1))
        // Any position inside the chip maps back to the end of the raw token.
        assertEquals(tokenEnd, rendered.transformedToOriginal(5))
        assertEquals(tokenEnd + 1, rendered.transformedToOriginal(10))
        // Positions before the first token are the same in both texts.
        assertEquals(2, rendered.transformedToOriginal(2))
    }
}
