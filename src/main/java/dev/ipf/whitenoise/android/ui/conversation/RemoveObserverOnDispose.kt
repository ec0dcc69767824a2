/*
 * Disposal handler that removes a lifecycle event observer from its owner's lifecycle when the
 * effect leaves composition, ending the observer's event callbacks.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** `onDispose { owner.lifecycle.removeObserver(observer) }` seam. */
internal class RemoveObserverOnDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
