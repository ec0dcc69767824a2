/*
 * Collector wrapper that drops false emissions; ConversationScreenFilterFlow installs it around
 * each downstream collector.
 */
package dev.ipf.whitenoise.android.ui.conversation

import kotlinx.coroutines.flow.FlowCollector

// Forwards only `true` values downstream.
internal class ConversationScreenFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Repeats are not suppressed, so each true is forwarded.
        if (value) downstream.emit(value)
    }
}
