package dev.ipf.whitenoise.android.audio

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * Plays one voice note at a time over Android's [MediaPlayer]. Starting another note stops the
 * current one. Each note is known by its key (see voicePlaybackKey) and played on behalf of an
 * owner (a screen), so a screen that goes away can stop only what it started.
 */
object VoicePlaybackController {
    private var player: MediaPlayer? = null
    private var owner: String? = null

    /** Key of the note that is playing or paused, or null. */
    var currentKey: String? by mutableStateOf(null)
        private set

    /** True while [currentKey] is playing (not paused). */
    var isPlaying: Boolean by mutableStateOf(false)
        private set

    /** Plays [file] as [key]; the same key while paused resumes it. False when it cannot play. */
    fun play(key: String, file: File, ownerKey: String): Boolean {
        val current = player
        // The same key with a live player resumes it and keeps the position instead of reloading.
        if (current != null && key == currentKey) {
            // A failed start sets isPlaying to false but keeps the note loaded.
            return runCatching { current.start() }.isSuccess.also { isPlaying = it }
        }
        // The old player is released first, so at most one exists at a time.
        stop()
        val mp = MediaPlayer()
        return try {
            mp.setDataSource(file.absolutePath)
            // On completion the player is released and the key cleared, so playing the same note
            // again starts from the beginning.
            mp.setOnCompletionListener { stop() }
            mp.prepare()
            mp.start()
            // State is assigned only after start succeeded, so a failure leaves everything as
            // stop() left it.
            player = mp
            owner = ownerKey
            currentKey = key
            isPlaying = true
            true
        } catch (e: Exception) {
            // Only the half-built player needs releasing; no field was assigned yet.
            runCatching { mp.release() }
            false
        }
    }

    /** Pauses the note that is playing. */
    fun pause() {
        val mp = player ?: return
        runCatching { mp.pause() }
        isPlaying = false
    }

    /** Position and length of the current note, in milliseconds (0 when nothing is loaded). */
    fun positionMs(): Int = runCatching { player?.currentPosition ?: 0 }.getOrDefault(0)

    fun durationMs(): Int = runCatching { player?.duration ?: 0 }.getOrDefault(0)

    /** Stops and frees the player. */
    fun stop() {
        runCatching { player?.release() }
        player = null
        owner = null
        currentKey = null
        isPlaying = false
    }

    /** Stops playback only if [ownerKey] started it. */
    fun stopOwnedBy(ownerKey: String) {
        if (owner == ownerKey) stop()
    }
}
