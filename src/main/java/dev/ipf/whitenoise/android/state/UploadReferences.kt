/*
 * Uploads a retained batch of attachments through Marmot without sending, then returns the
 * reference for each uploaded attachment. Every retained attachment becomes one request entry with
 * its bytes, media type, dimensions and thumbhash, and the caption is carried along.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MediaUploadAttachmentRequestFfi
import dev.ipf.marmotkit.MediaUploadRequestFfi

internal suspend fun uploadReferences(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
    retained: RetainedMediaUpload,
): List<MediaAttachmentReferenceFfi> {
val groupIdHex = controller.group.groupIdHex
val request =
    MediaUploadRequestFfi(
        attachments =
            retained.attachments.map { attachment ->
                MediaUploadAttachmentRequestFfi(
                    fileName = attachment.fileName,
                    mediaType = attachment.mediaType,
                    plaintext = attachment.plaintextBytes,
                    dim = attachment.dim,
                    thumbhash = attachment.thumbhash,
                )
            },
        caption = retained.caption,
        send = false,
        blossomServer = null,
    )
// The upload only stores the encrypted blobs on the default server (send = false); the message
// that references them is sent separately by sendMediaSummary.
val summary = marmot.uploadMedia(account, groupIdHex, request)
// The order follows summary.attachments, since the check below compares only counts.
val references =
    summary.attachments.map { uploaded -> uploaded.reference }

// A count mismatch, such as 2 references for 3 attachments, throws IllegalStateException, so a
// partial list is never returned for sendMediaSummary to use.
check(references.size == retained.attachments.size) {
    "media upload returned ${references.size} references for ${retained.attachments.size} attachments"
}
return references
}
