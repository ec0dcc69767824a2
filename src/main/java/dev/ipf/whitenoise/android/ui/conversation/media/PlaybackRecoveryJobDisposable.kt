/*
 * Cancels any pending playback recovery job when this disposable effect is disposed, so the job
 * does not outlive the effect.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class PlaybackRecoveryJobDisposable(
    private val playbackRecoveryJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        playbackRecoveryJob.value?.cancel()
    }
}
