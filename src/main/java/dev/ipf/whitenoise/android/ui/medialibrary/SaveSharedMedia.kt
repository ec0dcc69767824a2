package dev.ipf.whitenoise.android.ui.medialibrary

import android.content.Context
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.media.saveImageToGallery
import dev.ipf.whitenoise.android.ui.conversation.media.saveVideoToGallery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Save [row] to the device. Images and videos go to the gallery; other files go to Downloads.
 * The save itself runs on the IO dispatcher, and a success or failure banner is then presented
 * through [appState].
 */
internal suspend fun saveSharedMedia(
    appState: WhiteNoiseAppState,
    row: SharedMediaRow,
    controller: ConversationController,
    context: Context,
) {
    // Any failure, from fetching or saving, counts as not saved and shows the failure banner.
    val saved =
        runCatching {
            val bytes = fetchBytes(row, controller)
            // Only the save runs on IO; the bytes are fetched in the caller's context first.
            withContext(Dispatchers.IO) {
                val media = row.reference.mediaType
                when {
                    // The MIME prefix check ignores case, so "IMAGE/PNG" still goes to the
                    // gallery.
                    media.startsWith("image/", ignoreCase = true) ->
                        saveImageToGallery(context, bytes, row.reference.fileName, media)
                    media.startsWith("video/", ignoreCase = true) ->
                        saveVideoToGallery(context, bytes, row.reference.fileName, media)
                    else ->
                        saveFileToDownloads(context, bytes, row.reference.fileName, media)
                }
            }
        }.getOrDefault(false)
    // The second argument marks the banner as an error only when the save failed.
    appState.present(if (saved) R.string.shared_media_saved else R.string.shared_media_save_failed, !saved)
}
