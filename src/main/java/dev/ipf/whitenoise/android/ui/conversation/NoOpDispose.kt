/*
 * Disposal handler that does nothing when its effect leaves composition.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.DisposableEffectResult

/** `onDispose {}` seam. */
internal class NoOpDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
