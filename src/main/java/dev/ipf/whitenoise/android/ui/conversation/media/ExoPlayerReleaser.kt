/*
 * Releases the given ExoPlayer when the Compose DisposableEffect that returned it leaves
 * composition.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerReleaser(
    private val exo: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        exo.release()
    }
}
