/*
 * Cancels the playback recovery job held in shared Compose state when its DisposableEffect is
 * disposed.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class PlaybackRecoveryJobDisposer(
    private val playbackRecoveryJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null slot is skipped.
        playbackRecoveryJob.value?.cancel()
    }
}
