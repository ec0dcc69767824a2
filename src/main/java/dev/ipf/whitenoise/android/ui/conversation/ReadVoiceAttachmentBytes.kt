package dev.ipf.whitenoise.android.ui.conversation

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the local voice-note bytes for [file] on the IO dispatcher.
 *
 * Returns the bytes on success, null if [file] no longer exists or the
 * read fails.
 */
internal suspend fun readVoiceAttachmentBytes(file: File): ByteArray? =
    withContext(Dispatchers.IO) {
        // A missing file or IO error throws, and getOrNull turns any such failure into null.
        runCatching { file.readBytes() }.getOrNull()
    }
