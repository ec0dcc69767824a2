/*
 * Disposal handler that runs the given unregister callback once per dispose call.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.DisposableEffectResult

/** `onDispose [unregister]` seam. */
internal class UnregisterOnDispose(private val unregister: () -> Unit) : DisposableEffectResult {
    override fun dispose() = unregister()
}
