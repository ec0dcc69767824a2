package dev.ipf.whitenoise.android.ui.medialibrary

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import dev.ipf.whitenoise.android.ui.conversation.media.saveToMediaStore

/** Saves a file into the shared Downloads collection under [fileName]; true when it was written. */
internal fun saveFileToDownloads(context: Context, bytes: ByteArray, fileName: String, mediaType: String): Boolean =
    saveToMediaStore(
        context,
        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        Environment.DIRECTORY_DOWNLOADS,
        bytes,
        fileName.substringAfterLast('/').ifBlank { "download" },
        mediaType.ifBlank { "application/octet-stream" },
    )
