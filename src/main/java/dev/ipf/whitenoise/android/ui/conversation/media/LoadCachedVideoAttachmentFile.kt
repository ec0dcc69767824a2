/*
 * Suspending entry point that returns the file for a message's video attachment by passing every
 * argument straight to cachedVideoAttachmentFile and returning its result.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import android.content.Context
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import java.io.File

internal suspend fun loadCachedVideoAttachmentFile(
    context: Context,
    messageIdHex: String,
    attachmentIndex: Int,
    reference: MediaAttachmentReferenceFfi,
): File = cachedVideoAttachmentFile(
    context = context,
    messageIdHex = messageIdHex,
    attachmentIndex = attachmentIndex,
    reference = reference,
)
