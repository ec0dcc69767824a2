/*
 * Collector that marks the conversation read up to each emitted message id.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

import kotlinx.coroutines.flow.FlowCollector

internal class MarkReadCollector(
    private val controller: ConversationController,
) : FlowCollector<String> {
    override suspend fun emit(messageId: String) {
        // Blank or empty ids are skipped, so markReadUpTo never receives them.
        if (messageId.isNotBlank()) {
            controller.markReadUpTo(messageId)
        }
    }
}
