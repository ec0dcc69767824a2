package dev.ipf.whitenoise.android.ui.conversation.media

import dev.ipf.marmotkit.MediaAttachmentReferenceFfi

/** One attachment page shown in the media viewer. */
data class MediaViewerPage(
    val messageIdHex: String,
    val attachmentIndex: Int,
    val reference: MediaAttachmentReferenceFfi,
    val mine: Boolean,
    val sender: String,
    val recordedAt: ULong,
)
