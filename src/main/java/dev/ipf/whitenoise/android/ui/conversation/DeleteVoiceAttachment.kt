package dev.ipf.whitenoise.android.ui.conversation

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes the voice-note [file] on the IO dispatcher. The deletion is
 * best-effort; any failure is captured in the returned [Result].
 */
internal suspend fun deleteVoiceAttachment(file: File): Result<Boolean> =
    withContext(Dispatchers.IO) {
        // delete() returns false when nothing was removed, and a thrown error becomes a failed
        // Result, so callers see both outcomes.
        runCatching { file.delete() }
    }
