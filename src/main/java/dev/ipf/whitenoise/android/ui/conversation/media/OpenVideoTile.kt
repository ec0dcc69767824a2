/*
 * Opens a video tile on tap. It first checks the cached file on the IO dispatcher. On a miss, it
 * materializes the attachment again. Either way, it publishes the resulting file or the failure
 * through the two Compose states before calling onTap.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.state.ConversationController
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openVideoTile(
    onTap: (File) -> Unit,
    f: File,
    context: Context,
    controller: ConversationController,
    messageIdHex: String,
    attachmentIndex: Int,
    reference: MediaAttachmentReferenceFfi,
    mine: Boolean,
    localFile: MutableState<File?>,
    failed: MutableState<Boolean>,
) {
    // Reuse the cached file if it still validates; otherwise materialize the attachment again.
    val ok = withContext(Dispatchers.IO) { validatedAttachmentCacheFile(f) }
    // A cache hit that still validates skips materialization and clears any earlier failure flag.
    if (ok != null) {
        localFile.value = ok
        failed.value = false
        onTap(ok)
        return
    }
    runCatching {
        materializeVideoAttachment(
            context = context,
            controller = controller,
            messageIdHex = messageIdHex,
            attachmentIndex = attachmentIndex,
            reference = reference,
            mine = mine,
        )
    }.onSuccess { recovered ->
        localFile.value = recovered
        failed.value = false
        onTap(recovered)
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // The file is dropped so the tile does not keep a file reference after opening failed.
        localFile.value = null
        failed.value = true
    }
}
