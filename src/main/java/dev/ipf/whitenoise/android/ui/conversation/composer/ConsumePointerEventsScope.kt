package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Consumes every pointer event so nothing beneath receives it. */
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Never returns on its own; the loop ends only when the surrounding pointer-input coroutine is
    // cancelled.
    while (true) {
        val event = awaitPointerEvent()
        // Consuming every change marks it handled, so gesture detectors beneath do not act on it.
        event.changes.forEach { it.consume() }
    }
}
