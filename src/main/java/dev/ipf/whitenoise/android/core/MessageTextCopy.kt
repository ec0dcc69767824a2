package dev.ipf.whitenoise.android.core

/**
 * Localized texts that message projections put in place of a body, built once per composition
 * so the projectors stay free of Android resources.
 */
data class MessageTextCopy(
    val photo: String,
    val video: String,
    val voice: String,
    val document: String,
    /** Label for media of no known kind. */
    val attachment: String,
    /** Body shown for a deleted message. */
    val deletedBody: String,
) {
    /** The generic label for one media kind. */
    fun mediaLabel(kind: ReplyMediaKind): String = when (kind) {
        ReplyMediaKind.Photo -> photo
        ReplyMediaKind.Video -> video
        ReplyMediaKind.Voice -> voice
        ReplyMediaKind.Document -> document
        ReplyMediaKind.None -> attachment
    }
}
