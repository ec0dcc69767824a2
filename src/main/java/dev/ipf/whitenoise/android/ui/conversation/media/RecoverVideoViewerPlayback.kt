/*
 * Rebuilds the viewer's video file after playback failed. A successful rematerialization swaps in
 * the new file and clears playbackInvalidated. A failure sets that flag and leaves the old file in
 * place.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.state.ConversationController
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun recoverVideoViewerPlayback(
    context: Context,
    controller: ConversationController,
    messageIdHex: String,
    attachmentIndex: Int,
    reference: MediaAttachmentReferenceFfi,
    mine: Boolean,
    localFile: MutableState<File?>,
    playbackInvalidated: MutableState<Boolean>,
    cacheInvalidating: MutableState<Boolean>,
) {
    try {
        val recovered = rematerializeVideoAttachmentAfterPlaybackFailure(
            context = context,
            controller = controller,
            messageIdHex = messageIdHex,
            attachmentIndex = attachmentIndex,
            reference = reference,
            mine = mine,
        )
        localFile.value = recovered
        playbackInvalidated.value = false
    } catch (error: Throwable) {
        // Cancellation propagates unchanged, so playbackInvalidated is not set when the caller's
        // job is cancelled.
        if (error is CancellationException) throw error
        playbackInvalidated.value = true
    } finally {
        // This runs on every exit path, including cancellation, so cacheInvalidating is false once
        // the call ends.
        cacheInvalidating.value = false
    }
}
