package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.DisposableEffectResult
import dev.ipf.whitenoise.android.audio.VoiceRecordingController

/**
 * The `onDispose` result for the voice-recording `DisposableEffect`: releases
 * [voiceRecordingController] when the effect leaves composition.
 */
internal fun ReleaseRecordingOnDispose(
    voiceRecordingController: VoiceRecordingController
): DisposableEffectResult = object : DisposableEffectResult {
    // Runs once when the effect leaves composition, so the recorder is released even if recording
    // never stopped.
    override fun dispose() {
        voiceRecordingController.release()
    }
}
