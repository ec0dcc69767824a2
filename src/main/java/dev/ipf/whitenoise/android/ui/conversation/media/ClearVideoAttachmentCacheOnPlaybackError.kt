/*
 * Clears a video attachment's cache after playback fails, then resets the caller's Compose state
 * by nulling the local file and lowering the invalidating flag.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.state.ConversationController
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun clearVideoAttachmentCacheOnPlaybackError(
    context: Context,
    controller: ConversationController,
    messageIdHex: String,
    attachmentIndex: Int,
    reference: MediaAttachmentReferenceFfi,
    localFile: MutableState<File?>,
    cacheInvalidating: MutableState<Boolean>,
) {
    try {
        try {
            clearVideoAttachmentCacheAfterPlaybackFailure(
                context = context,
                controller = controller,
                messageIdHex = messageIdHex,
                attachmentIndex = attachmentIndex,
                reference = reference,
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; the file is then left as is, though
            // the flag below still resets.
            throw cancelled
        } catch (_: Throwable) {
            // Failure to clear the cache is ignored; the local file is dropped either way.
        }
        localFile.value = null
    } finally {
        // Runs on every exit, cancellation included, so the flag is always lowered.
        cacheInvalidating.value = false
    }
}
