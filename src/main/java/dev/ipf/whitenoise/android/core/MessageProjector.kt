package dev.ipf.whitenoise.android.core

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.media.MediaReferenceParser

/**
 * Rules that read one message record: its kind, its media, and the text shown or forwarded for it.
 */
object MessageProjector {
    /** A chat message (NIP-C7). */
    const val CHAT_KIND = 9UL

    /** A replacement text for an earlier chat message, which its first `e` tag names. */
    const val EDIT_KIND = 1010UL

    /**
     * Marker tag that [TimelineProjector.toAppMessageRecord] adds to rows the core projected as
     * group system events (member, admin, name changes); its second value is the system type.
     * Like `_media_pending`, underscore tags are local and never sent.
     */
    const val GROUP_SYSTEM_TAG = "_group_system"

    fun isEdit(record: AppMessageRecordFfi): Boolean = record.kind == EDIT_KIND

    /** The id of the message an edit replaces; null for other records. */
    fun editTarget(record: AppMessageRecordFfi): String? =
        if (!isEdit(record)) null else record.tags.firstOrNull { it.values.firstOrNull() == "e" }?.values?.getOrNull(1)

    fun isGroupSystem(record: AppMessageRecordFfi): Boolean =
        record.tags.any { it.values.firstOrNull() == GROUP_SYSTEM_TAG }

    /** Deleted ids are kept in lowercase hex; the id is looked up as given and lowercased. */
    fun isDeleted(messageIdHex: String, deletedMessageIds: Set<String>): Boolean =
        messageIdHex in deletedMessageIds || messageIdHex.lowercase() in deletedMessageIds

    /**
     * The label source for a message whose preview is its media: the first imeta attachment's
     * kind and file name; null when the message carries no media.
     */
    fun mediaPreviewFallback(record: AppMessageRecordFfi): MediaPreviewFallback? {
        val first = MediaReferenceParser.parseAllImetaTags(record.tags).firstOrNull() ?: return null
        return first.toMediaPreviewFallback()
    }

    /** The body text; a message that is only media shows its media label instead of nothing. */
    fun displayBody(record: AppMessageRecordFfi, copy: MessageTextCopy): String {
        if (record.plaintext.isNotBlank()) return record.plaintext
        return mediaPreviewFallback(record)?.text(copy) ?: record.plaintext
    }

    /**
     * The text a forward sends: the latest edit when given, else the body. System rows, other
     * kinds and blank texts have nothing to forward.
     */
    fun forwardableText(record: AppMessageRecordFfi, latestEditText: String?): String? {
        if (record.kind != CHAT_KIND || isGroupSystem(record)) return null
        return (latestEditText ?: record.plaintext).takeIf { it.isNotBlank() }
    }
}

/** Maps an attachment's MIME type to the kind its label names. */
internal fun MediaAttachmentReferenceFfi.replyMediaKind(): ReplyMediaKind = when {
    MediaReferenceParser.isImageMedia(this) -> ReplyMediaKind.Photo
    MediaReferenceParser.isVideoMedia(this) -> ReplyMediaKind.Video
    MediaReferenceParser.isAudioMedia(this) -> ReplyMediaKind.Voice
    else -> ReplyMediaKind.Document
}

internal fun MediaAttachmentReferenceFfi.toMediaPreviewFallback(): MediaPreviewFallback =
    MediaPreviewFallback(filename = fileName.takeIf { it.isNotBlank() }, kind = replyMediaKind())
