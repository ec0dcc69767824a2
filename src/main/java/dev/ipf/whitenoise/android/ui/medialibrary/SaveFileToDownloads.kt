package dev.ipf.whitenoise.android.ui.medialibrary

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore

/**
 * Saves a file into the shared Downloads collection under [fileName]; true when it was written.
 * The entry stays pending (hidden from other apps) until its bytes are complete.
 */
internal fun saveFileToDownloads(context: Context, bytes: ByteArray, fileName: String, mediaType: String): Boolean =
    runCatching {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName.substringAfterLast('/').ifBlank { "download" })
            put(MediaStore.MediaColumns.MIME_TYPE, mediaType.ifBlank { "application/octet-stream" })
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
        val written = resolver.openOutputStream(uri)?.use { it.write(bytes); true } ?: false
        if (!written) {
            resolver.delete(uri, null, null)
            return@runCatching false
        }
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        true
    }.getOrDefault(false)
