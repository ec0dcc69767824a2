package dev.ipf.whitenoise.android.ui.medialibrary

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.ui.conversation.media.attachmentBytes

/** One attachment of one message, as the shared media library lists it. */
data class SharedMediaRow(
    val messageIdHex: String,
    val attachmentIndex: Int,
    val reference: MediaAttachmentReferenceFfi,
    val sender: String,
    val recordedAt: ULong,
    val mine: Boolean,
)

/** A tile of the shared media library: an attachment by kind, or a link found in a message body. */
sealed class SharedMediaTile {
    /** Unique within the library; the tile's key in lists. */
    abstract val key: String

    data class Image(val row: SharedMediaRow) : SharedMediaTile() {
        /**
         * Key is message id plus the attachment's position in that message's reference list, so it
         * is unique per attachment. Each tab lists one kind only, so equal key formats across
         * kinds never meet in one list.
         */
        override val key: String get() = "${row.messageIdHex}/${row.attachmentIndex}"
    }

    data class Video(val row: SharedMediaRow) : SharedMediaTile() {
        override val key: String get() = "${row.messageIdHex}/${row.attachmentIndex}"
    }

    data class File(val row: SharedMediaRow) : SharedMediaTile() {
        override val key: String get() = "${row.messageIdHex}/${row.attachmentIndex}"
    }

    data class Voice(val row: SharedMediaRow) : SharedMediaTile() {
        override val key: String get() = "${row.messageIdHex}/${row.attachmentIndex}"
    }

    data class Link(val url: String, val messageIdHex: String, val sender: String, val recordedAt: ULong) : SharedMediaTile() {
        /**
         * The URL, not a position, tells links apart. Links are made distinct per message before
         * tiles are built, which keeps this key unique; the same URL in two messages gives two
         * tiles.
         */
        override val key: String get() = "$messageIdHex/$url"
    }
}

/** The library's tiles by tab, each newest first. */
data class SharedMediaTiles(
    val images: List<SharedMediaTile.Image>,
    val videos: List<SharedMediaTile.Video>,
    val files: List<SharedMediaTile.File>,
    val voice: List<SharedMediaTile.Voice>,
    val links: List<SharedMediaTile.Link>,
)

// Links in message bodies: http(s) URLs up to whitespace or a bracket.
private val LINK_PATTERN = Regex("""https?://[^\s<>()\[\]]+""", RegexOption.IGNORE_CASE)

// Sentence punctuation that ends a URL in running text rather than belonging to it.
private const val LINK_TRAILING_PUNCTUATION = ".,;:!?'\""

/**
 * Sorts the attachments of [messages] into tiles by media type (image, video, audio as voice,
 * anything else as a file) and collects the links in their bodies. [refsById] holds each
 * message's references (null or absent: no attachments); a message is mine when its sender is
 * [myAccountId].
 */
fun buildTiles(
    messages: List<AppMessageRecordFfi>,
    refsById: Map<String, List<MediaAttachmentReferenceFfi>?>,
    myAccountId: String,
): SharedMediaTiles {
    val images = mutableListOf<SharedMediaTile.Image>()
    val videos = mutableListOf<SharedMediaTile.Video>()
    val files = mutableListOf<SharedMediaTile.File>()
    val voice = mutableListOf<SharedMediaTile.Voice>()
    val links = mutableListOf<SharedMediaTile.Link>()
    // Every tab is filled in this order, so sorting once here makes all five lists newest first.
    // The sort is stable, so messages with equal recordedAt keep their input order.
    for (message in messages.sortedByDescending { it.recordedAt }) {
        // Compared without case, so the same id written in upper or lower case still counts as
        // mine.
        val mine = message.sender.equals(myAccountId, ignoreCase = true)
        // index is the position in the reference list, later handed to fetchBytes as
        // attachmentIndex. It must stay in step with that list, so the list may not be filtered or
        // reordered here.
        refsById[message.messageIdHex].orEmpty().forEachIndexed { index, reference ->
            val row = SharedMediaRow(message.messageIdHex, index, reference, message.sender, message.recordedAt, mine)
            // Lowercased so a type such as "Image/PNG" still lands in images. Any type without one
            // of the three prefixes, including an empty one, becomes a file.
            val type = reference.mediaType.lowercase()
            when {
                type.startsWith("image/") -> images += SharedMediaTile.Image(row)
                type.startsWith("video/") -> videos += SharedMediaTile.Video(row)
                type.startsWith("audio/") -> voice += SharedMediaTile.Voice(row)
                else -> files += SharedMediaTile.File(row)
            }
        }
        LINK_PATTERN.findAll(message.plaintext)
            .map { it.value.trimEnd { c -> c in LINK_TRAILING_PUNCTUATION } }
            .distinct()
            .forEach { url -> links += SharedMediaTile.Link(url, message.messageIdHex, message.sender, message.recordedAt) }
    }
    return SharedMediaTiles(images, videos, files, voice, links)
}

/** The plaintext bytes of [row]'s attachment (cached, or downloaded and decrypted). */
internal suspend fun fetchBytes(row: SharedMediaRow, controller: ConversationController): ByteArray =
    attachmentBytes(controller, row.messageIdHex, row.attachmentIndex, row.reference, row.mine)
