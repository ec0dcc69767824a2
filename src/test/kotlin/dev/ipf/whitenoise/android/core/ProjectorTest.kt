/*
 * Tests how timeline rows from the core become app message records and display text. Group system
 * events, deleted rows and media-only rows are each covered. One row builder varies only the
 * plaintext, tags, system event and deleted flag, and shared copy labels let display text be
 * compared as plain strings.
 */
package dev.ipf.whitenoise.android.core

import dev.ipf.marmotkit.GroupSystemEventFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.marmotkit.TimelineMessageRecordFfi
import dev.ipf.marmotkit.TimelineReactionSummaryFfi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectorTest {
    /**
     * The labels are fixed, so results such as "Photo" and "Deleted" come from this copy and not
     * from app resources.
     */
    private val copy = MessageTextCopy("Photo", "Video", "Voice message", "Document", "Attachment", "Deleted")

    /**
     * Every row has id m1, direction received and kind 9, with 7 and 8 in the two ULong fields
     * after the tags.
     */
    private fun row(
        plaintext: String,
        tags: List<MessageTagFfi> = emptyList(),
        system: GroupSystemEventFfi? = null,
        deleted: Boolean = false,
    ) = TimelineMessageRecordFfi(
        "m1", null, "received", "g1", "s1", plaintext, MarkdownDocumentFfi(emptyList(), false), 9UL, tags,
        7UL, 8UL, null, null, null, emptyList(), null, system, TimelineReactionSummaryFfi(emptyList(), emptyList()),
        deleted, null, null,
    )

    @Test
    fun timelineRowsProjectIntoAppRecords() {
        val system = GroupSystemEventFfi("member_added", "Bob joined", null, null, null, null, null, null)
        // A row that carries a system event is projected as a group-system record, and it takes
        // its recordedAt from the 7 field.
        val systemRecord = TimelineProjector.toAppMessageRecord(row("", system = system))
        assertTrue(MessageProjector.isGroupSystem(systemRecord))
        assertEquals(7UL, systemRecord.recordedAt)
        // When the plaintext is empty, the system event's text is used as the body.
        assertEquals("Bob joined", TimelineProjector.displayBody(row("", system = system), copy))
        // A deleted row shows the copy's deleted label instead of its plaintext.
        assertEquals("Deleted", TimelineProjector.displayBody(row("hi", deleted = true), copy))
        assertFalse(MessageProjector.isGroupSystem(TimelineProjector.toAppMessageRecord(row("hi"))))
    }

    @Test
    fun mediaOnlyMessagesShowTheirLabelAndForwardNothing() {
        // Each imeta entry after the tag name is a "key value" string; here they give the blob
        // URL, the MIME type and the file name.
        val imeta = MessageTagFfi(listOf("imeta", "url https://blob.example/x", "m image/jpeg", "filename cat.jpg"))
        val record = TimelineProjector.toAppMessageRecord(row("", tags = listOf(imeta)))
        // The image/jpeg type makes it a photo, and the file name becomes the fallback preview
        // text.
        assertEquals(MediaPreviewFallback("cat.jpg", ReplyMediaKind.Photo), MessageProjector.mediaPreviewFallback(record))
        assertEquals("Photo", MessageProjector.displayBody(record, copy))
        // A media-only record has no text to forward, unless edited text is passed in; then that
        // text is forwarded.
        assertNull(MessageProjector.forwardableText(record, null))
        assertEquals("edited", MessageProjector.forwardableText(record, "edited"))
        // Deleted ids are matched ignoring case.
        assertTrue(MessageProjector.isDeleted("AB", setOf("ab")))
    }
}
