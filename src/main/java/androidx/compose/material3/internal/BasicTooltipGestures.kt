/*
 * Waits for pointer events in an endless loop and, for mouse input only, shows the tooltip when
 * the cursor enters and dismisses it on exit unless it is persistent.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package androidx.compose.material3.internal

import androidx.compose.material3.TooltipState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.awaitTooltipGestures(
    scope: CoroutineScope,
    state: TooltipState
) {
    while (true) {
        val pointerEvent = awaitPointerEvent(PointerEventPass.Main)

        // Only the first change's pointer type is checked, so touch or stylus events are read and
        // ignored.
        if (pointerEvent.changes[0].type == PointerType.Mouse) {
            when (pointerEvent.type) {
                // Show the tooltip when the cursor enters the anchor layout.
                PointerEventType.Enter -> {
                    // Launched so the loop keeps receiving events while show suspends.
                    scope.launch { state.show() }
                }

                // Dismiss the tooltip unless it is persistent
                PointerEventType.Exit -> {
                    if (!state.isPersistent) state.dismiss()
                }
            }
        }
    }
}
