/*
 * Disposal handler for a Compose effect that deletes media temp files through the context
 * extension, then has the controller drop its retained uploads.
 */
package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.ui.conversation.media.clearMediaTempFiles

/** `onDispose { clearMediaTempFiles(context); controller.clearRetainedUploads() }` seam. */
internal class ClearMediaOnDispose(
    private val context: Context,
    private val controller: ConversationController,
) : DisposableEffectResult {
    override fun dispose() {
        context.clearMediaTempFiles()
        // Runs second, after the temp-file cleanup, on every dispose.
        controller.clearRetainedUploads()
    }
}
