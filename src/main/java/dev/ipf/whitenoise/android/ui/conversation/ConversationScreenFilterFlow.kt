/*
 * Flow wrapper whose collectors receive only the true values from the wrapped Boolean flow.
 */
package dev.ipf.whitenoise.android.ui.conversation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationScreenFilterFlow(
    private val flow: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call builds a fresh filtering collector and collects the upstream again.
        flow.collect(ConversationScreenFilterCollector(collector))
    }
}
