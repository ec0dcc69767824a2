package dev.ipf.whitenoise.android.audio

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * Records one voice note at a time with Android's [MediaRecorder] into the app cache (AAC in an
 * MPEG-4 container). [stop] hands back the finished file; [cancel] and [release] throw the
 * recording away.
 */
class VoiceRecordingController(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var output: File? = null
    private var startedAtMs = 0L

    /** True while recording. */
    var isRecording: Boolean by mutableStateOf(false)
        private set

    /** Starts a new recording; false when the recorder could not start (no mic, no permission). */
    fun start(): Boolean {
        // An ongoing recording counts as success, and no second file is started.
        if (isRecording) return true
        val dir = File(context.cacheDir, VOICE_DIR).apply { mkdirs() }
        val file = File(dir, "voice-${System.currentTimeMillis()}.m4a")
        val mr = MediaRecorder(context)
        return try {
            // MediaRecorder requires this order (source, format, encoder and its settings, output
            // file, prepare); a call out of order throws IllegalStateException.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // 64 kbit/s at 44.1 kHz.
            mr.setAudioEncodingBitRate(64_000)
            mr.setAudioSamplingRate(44_100)
            mr.setOutputFile(file.absolutePath)
            mr.prepare()
            mr.start()
            recorder = mr
            output = file
            // The clock starts only after start() succeeded, so prepare time is not counted.
            startedAtMs = System.currentTimeMillis()
            isRecording = true
            true
        } catch (e: Exception) {
            runCatching { mr.release() }
            // A failed start leaves no partial file behind.
            file.delete()
            false
        }
    }

    /** How long the current recording has run, in milliseconds. */
    fun elapsedMs(): Long = if (isRecording) System.currentTimeMillis() - startedAtMs else 0L

    /**
     * Finishes the recording and returns its file, or null when it was shorter than
     * [MIN_DURATION_MS] or the recorder failed (the file is then deleted).
     */
    fun stop(): File? {
        val mr = recorder ?: return null
        val file = output
        // Read before isRecording is cleared, since elapsedMs returns 0 once it is false.
        val elapsed = elapsedMs()
        // MediaRecorder.stop throws when no valid audio was captured, for instance when stopped
        // right after starting.
        val ok = runCatching { mr.stop() }.isSuccess
        runCatching { mr.release() }
        recorder = null
        output = null
        isRecording = false
        // Example: a 300 ms recording is under MIN_DURATION_MS (500), so its file is deleted and
        // null is returned.
        if (!ok || file == null || elapsed < MIN_DURATION_MS || !file.isFile || file.length() == 0L) {
            file?.delete()
            return null
        }
        return file
    }

    /** Stops and deletes the current recording. */
    fun cancel() {
        // A too-short or failed recording is already deleted by stop, which then returns null.
        stop()?.delete()
    }

    /** Frees the recorder; an unfinished recording is discarded. */
    fun release() {
        if (isRecording) cancel()
        runCatching { recorder?.release() }
        recorder = null
    }

    companion object {
        const val MIN_DURATION_MS = 500L
        private const val VOICE_DIR = "voice_recordings"
    }
}
