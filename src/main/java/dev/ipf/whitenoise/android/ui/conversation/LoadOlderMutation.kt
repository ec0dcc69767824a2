/*
 * Suspending mutation that asks the controller to load older timeline messages; the CoroutineScope
 * argument is not used.
 */
package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.state.ConversationController

import kotlinx.coroutines.CoroutineScope

internal class LoadOlderMutation(
    private val controller: ConversationController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.loadOlder()
    }
}
