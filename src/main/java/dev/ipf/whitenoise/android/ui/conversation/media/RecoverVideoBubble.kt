/*
 * Clears a video bubble's cached attachment after playback failed. On success it resets the file,
 * poster and duration states to empty values. Loading is cleared on every exit path.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.state.ConversationController
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun recoverVideoBubble(
    context: Context,
    controller: ConversationController,
    messageIdHex: String,
    attachmentIndex: Int,
    reference: MediaAttachmentReferenceFfi,
    localFile: MutableState<File?>,
    posterBitmap: MutableState<ImageBitmap?>,
    durationMs: MutableState<Long>,
    loading: MutableState<Boolean>,
) {
    try {
        clearVideoAttachmentCacheAfterPlaybackFailure(
            context = context,
            controller = controller,
            messageIdHex = messageIdHex,
            attachmentIndex = attachmentIndex,
            reference = reference,
        )
        localFile.value = null
        posterBitmap.value = null
        durationMs.value = 0L
    } catch (error: Throwable) {
        // On any other failure only the file is reset, so the poster and duration keep their
        // earlier values.
        if (error is CancellationException) throw error
        localFile.value = null
    } finally {
        // This sits in finally so loading turns false on success, failure and cancellation alike.
        loading.value = false
    }
}
