/*
 * Disposal handler that writes zero dp into a shared Dp state when its effect leaves composition,
 * clearing any inset it held.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** `onDispose { snackbarInset.value = 0.dp }` seam. */
internal class ResetSnackbarInsetOnDispose(
    private val state: MutableState<Dp>,
) : DisposableEffectResult {
    override fun dispose() {
        state.value = 0.dp
    }
}
