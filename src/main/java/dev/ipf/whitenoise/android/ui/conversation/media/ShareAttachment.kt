package dev.ipf.whitenoise.android.ui.conversation.media

import android.content.Context
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.state.ConversationController

/**
 * Share an opened attachment. Errors while loading the bytes or opening the share sheet are swallowed.
 */
internal suspend fun shareAttachment(
    controller: ConversationController,
    msgId: String,
    attachmentIndex: Int,
    ref: MediaAttachmentReferenceFfi,
    owned: Boolean,
    context: Context,
) {
    // A failed load returns silently: no share sheet and no error message.
    val bytes = runCatching { attachmentBytes(controller, msgId, attachmentIndex, ref, owned) }.getOrNull() ?: return
    // Video attachments also go through shareImage; the media type is passed along unchanged.
    runCatching { shareImage(context, bytes, ref.fileName, ref.mediaType) }
}
