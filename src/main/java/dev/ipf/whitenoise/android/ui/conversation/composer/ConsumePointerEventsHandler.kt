/*
 * Pointer input handler that swallows every gesture in its area by running the endless
 * event-consuming loop.
 */
package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object ConsumePointerEventsHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope { consumePointerEvents() }
    }
}
