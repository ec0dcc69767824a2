package dev.ipf.whitenoise.android.ui.conversation.media

import android.graphics.drawable.AnimatedImageDrawable
import androidx.compose.runtime.DisposableEffectResult

/**
 * Releases a decoded presentation when Compose disposes the page that showed it.
 */
class PresentationDisposable(
    private val owned: DecodedAttachmentPresentation?,
) : DisposableEffectResult {
    override fun dispose() {
        // The branches cover Animated, Static and null, so every owned value is handled once here.
        when (val presentation = owned) {
            is DecodedAttachmentPresentation.Animated -> {
                // Only animated image drawables are stopped; other drawables are left as they are.
                (presentation.drawable as? AnimatedImageDrawable)?.stop()
            }
            is DecodedAttachmentPresentation.Static -> presentation.bitmap.recycle()
            // A page that never decoded a presentation owns nothing, so disposal does nothing.
            null -> Unit
        }
    }
}
