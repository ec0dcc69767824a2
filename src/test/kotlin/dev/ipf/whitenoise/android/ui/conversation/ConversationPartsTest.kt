/*
 * Checks the conversation screen's pure helpers without any UI or core: the shared-content formats
 * (vCard, geo text, npub card) must round trip and reject malformed input, executeBatchDelete must
 * route each pick and count failures, the jump-to-newest index must be computed correctly,
 * mentions must be found and resolved, and edit history must be ordered. Each test builds its
 * inputs directly, mostly through the record helper, and asserts only on returned values, so no
 * state is shared between tests.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MarkdownBlockFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.marmotkit.MarkdownInlineFfi
import dev.ipf.marmotkit.MarkdownNostrEntityFfi
import dev.ipf.marmotkit.MarkdownNostrHrpFfi
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.core.EditVersion
import dev.ipf.whitenoise.android.ui.conversation.messages.editHistoryRows
import dev.ipf.whitenoise.android.ui.conversation.share.SharedContact
import dev.ipf.whitenoise.android.ui.conversation.share.SharedLocation
import dev.ipf.whitenoise.android.ui.conversation.share.buildVCard
import dev.ipf.whitenoise.android.ui.conversation.share.formatLocationShareText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedContactFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedLocationFromText
import dev.ipf.whitenoise.android.ui.conversation.share.parseSharedUserFromText
import dev.ipf.whitenoise.android.ui.documentMentionsAccount
import dev.ipf.whitenoise.android.ui.resolveMentionsInPlaintext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The conversation's plain rules: shared-content formats, batch delete, jump target, mentions, edit history. */
class ConversationPartsTest {
    /**
     * Only the id and the markdown document vary; every other positional field is fixed, so in the
     * batch-delete test the id alone tells the records apart.
     */
    private fun record(id: String, document: MarkdownDocumentFfi = MarkdownDocumentFfi(emptyList(), false)) =
        AppMessageRecordFfi(id, "received", "g", "s", "", document, 9uL, emptyList(), 0uL, 0uL)

    @Test fun contactCardSurvivesItsVCardWithEscapes() {
        // The name mixes a comma and semicolons, the characters vCard text fields escape, so
        // equality after parsing shows both steps keep them intact.
        val contact = SharedContact("Doe, Jane; Jr.", listOf("+1 555 0100"), listOf("jane@example.org"))
        assertEquals(contact, parseSharedContactFromText(buildVCard(contact)))
        // A card with only its BEGIN, VERSION and END lines has no name, phone or email and must
        // parse to null rather than to an empty contact.
        assertNull(parseSharedContactFromText("BEGIN:VCARD\r\nVERSION:3.0\r\nEND:VCARD\r\n"))
    }

    @Test fun locationTextRoundTripsAndRejectsImpossibleCoordinates() {
        // The negative longitude checks that the sign survives formatting and parsing.
        val location = SharedLocation(52.520008, -13.404954)
        assertEquals(location, parseSharedLocationFromText(formatLocationShareText(location)))
        // A latitude of 95 lies outside the range of -90 to 90, so it is rejected even though the
        // text is well formed.
        assertNull(parseSharedLocationFromText("geo:95.0,10.0"))
        // A valid geo URI inside prose is refused: only a body that is the location text alone
        // counts.
        assertNull(parseSharedLocationFromText("meet me at geo:1.0,2.0"))
    }

    @Test fun onlyAWholeNpubBodyIsAUserCard() {
        // Five characters of prefix plus 58 make 63, the length of an encoded npub.
        val npub = "npub1" + "q".repeat(58)
        // Surrounding spaces and the nostr: prefix are accepted around the whole-body npub.
        assertEquals(npub, parseSharedUserFromText(" nostr:$npub ")?.npub)
        assertNull(parseSharedUserFromText("hi $npub"))
    }

    @Test fun batchDeleteRoutesEachPickAndCountsFailures() = runBlocking {
        val deleted = mutableListOf<String>()
        val hidden = mutableListOf<String>()
        // a and b are mine and marked for everyone, so they go to deleteMessage; c is not mine and
        // goes to hideMessage.
        val result = executeBatchDelete(
            listOf(
                BatchMessageSelection(record("a"), mine = true, deleteForEveryone = true),
                BatchMessageSelection(record("b"), mine = true, deleteForEveryone = true),
                BatchMessageSelection(record("c"), mine = false, deleteForEveryone = false),
            ),
            deleteMessage = { r -> deleted += r.messageIdHex; if (r.messageIdHex == "b") error("offline") else true },
            hideMessage = { id -> hidden += id; true },
        )
        // b appears because the lambda records the id before it throws, and c is still hidden
        // afterwards, so one failure does not stop the batch.
        assertEquals(listOf("a", "b"), deleted)
        assertEquals(listOf("c"), hidden)
        // Three picks attempted, two succeeded (a deleted, c hidden); b's exception counts as the
        // failure.
        assertEquals(BatchDeleteResult(attempted = 3, succeeded = 2), result)
    }

    @Test fun jumpToNewestStopsAtTheFirstUnreadUnlessItIsOnScreen() {
        val ids = listOf("m1", "m2", "m3", "m4")
        // Header plus loader: message i sits at list index i + 2.
        assertEquals(4, conversationJumpToNewestTargetListIndex(2, "m2", ids, setOf(0, 1), 2, 5))
        // Here indexes 3 and 4 are on screen, so the jump does not stop at the first unread
        // message and goes on to index 5, which holds m4 (ids index 3 plus 2).
        assertEquals(5, conversationJumpToNewestTargetListIndex(2, "m2", ids, setOf(3, 4), 2, 5))
        // With no unread count and no marker id, the target is the newest message at index 5
        // straight away.
        assertEquals(5, conversationJumpToNewestTargetListIndex(0, null, ids, emptySet(), 2, 5))
    }

    @Test fun mentionOfTheAccountIsFoundInsideFormatting() {
        // The mention is nested in Strong inside a Paragraph, so detection must walk into inline
        // formatting.
        val mention = MarkdownInlineFfi.NostrMention(MarkdownNostrEntityFfi(MarkdownNostrHrpFfi.NPUB, "npub1me"))
        val document = MarkdownDocumentFfi(
            listOf(MarkdownBlockFfi.Paragraph(listOf(MarkdownInlineFfi.Strong(listOf(mention))))),
            false,
        )
        // The resolver returns uppercase hex while the account ids below are lowercase, so a match
        // shows the comparison ignores case.
        val resolve = { bech32: String -> if (bech32 == "npub1me") "AB12" else null }
        assertTrue(documentMentionsAccount(document, "ab12", resolve))
        assertFalse(documentMentionsAccount(document, "cd34", resolve))
        // Only the nostr:npub1me token is replaced, by @ plus the resolved name; the surrounding
        // text and the "!" stay as they were.
        assertEquals("hi @Me!", "hi nostr:npub1me!".resolveMentionsInPlaintext { "Me" })
    }

    @Test fun editHistoryListsNewestFirstWithTheOriginalLast() {
        // versions is given newest first; count 2 means two edits after the original.
        val state = EditState(
            latestText = "v3",
            count = 2,
            versions = listOf(EditVersion("e2", "v3", 30uL), EditVersion("e1", "v2", 20uL)),
        )
        // The original text and its timestamp are passed separately and become the last row.
        val rows = editHistoryRows("v1", 10uL, state)
        assertEquals(listOf("v3", "v2", "v1"), rows.map { it.text })
        assertTrue(rows.first().isLatest && rows.last().isOriginal)
        // Numbering counts down from count plus one: 2 edits give 3, 2, then 1 for the original.
        assertEquals(listOf(3, 2, 1), rows.map { it.versionNumber })
    }
}
