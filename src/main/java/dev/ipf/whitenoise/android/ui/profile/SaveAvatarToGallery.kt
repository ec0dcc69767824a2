/*
 * Writes avatar bytes to the gallery on the IO dispatcher, with a MIME type from
 * avatarViewerMimeType based on the bytes and file name. It then shows the saved or failed
 * snackbar message.
 */
package dev.ipf.whitenoise.android.ui.profile

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import dev.ipf.whitenoise.android.ui.conversation.media.saveImageToGallery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAvatarToGallery(
    snackbarHostState: SnackbarHostState,
    savedMessage: String,
    saveFailedMessage: String,
    context: Context,
    bytes: ByteArray,
    fileName: String,
) {
    val ok =
        withContext(Dispatchers.IO) {
            saveImageToGallery(context, bytes, fileName, avatarViewerMimeType(bytes, fileName))
        }
    snackbarHostState.showSnackbar(if (ok) savedMessage else saveFailedMessage)
}
