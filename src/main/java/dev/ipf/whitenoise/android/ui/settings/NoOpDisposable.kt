/*
 * An effect result whose dispose does nothing, for effects without cleanup.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
