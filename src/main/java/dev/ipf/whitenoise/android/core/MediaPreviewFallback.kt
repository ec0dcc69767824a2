/*
 * Builds the preview text for a reply's media, taking labels from the given MessageTextCopy.
 */
package dev.ipf.whitenoise.android.core

data class MediaPreviewFallback(
    val filename: String? = null,
    val kind: ReplyMediaKind = ReplyMediaKind.None,
) {
    fun text(copy: MessageTextCopy): String = when (kind) {
        ReplyMediaKind.Photo, ReplyMediaKind.Video, ReplyMediaKind.Voice ->
            copy.mediaLabel(kind)
        // A non-null filename wins here; otherwise the kind's label is used.
        ReplyMediaKind.Document, ReplyMediaKind.None ->
            filename ?: copy.mediaLabel(kind)
    }
}
