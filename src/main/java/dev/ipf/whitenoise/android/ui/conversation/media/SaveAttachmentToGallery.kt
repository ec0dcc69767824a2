/*
 * Loads the attachment's bytes, writes them to the gallery off the main thread as either a video
 * or an image, then reports the outcome in a snackbar.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.media.MediaReferenceParser
import dev.ipf.whitenoise.android.state.ConversationController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Save an attachment to the device gallery.
 * Snackbar on success / failure on the given `snackbarHostState`.
 */
internal suspend fun saveAttachmentToGallery(
    snackbarHostState: SnackbarHostState,
    savedMessage: String,
    saveFailedMessage: String,
    controller: ConversationController,
    msgId: String,
    attachmentIndex: Int,
    ref: MediaAttachmentReferenceFfi,
    owned: Boolean,
    context: Context,
) {
    // Any exception while loading becomes null, so a load failure shows the failure message
    // instead of propagating.
    val bytes = runCatching { attachmentBytes(controller, msgId, attachmentIndex, ref, owned) }.getOrNull()
    val saved = if (bytes != null) {
        // The gallery write runs on the IO dispatcher, and the snackbar below runs back on the
        // caller's context.
        withContext(Dispatchers.IO) {
            if (MediaReferenceParser.isVideoMedia(ref)) {
                saveVideoToGallery(context, bytes, ref.fileName, ref.mediaType)
            } else {
                saveImageToGallery(context, bytes, ref.fileName, ref.mediaType)
            }
        }
    } else {
        false
    }
    // showSnackbar suspends until the snackbar is dismissed, so this function returns only after
    // that.
    snackbarHostState.showSnackbar(if (saved) savedMessage else saveFailedMessage)
}
