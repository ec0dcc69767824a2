/*
 * Awaits one update from a stream subscription that is given at construction.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AgentStreamSubscription
import dev.ipf.marmotkit.AgentStreamUpdateFfi
import kotlinx.coroutines.CoroutineScope

internal class AgentTextStreamUpdate(
    private val streamSubscription: AgentStreamSubscription,
) : suspend (CoroutineScope) -> AgentStreamUpdateFfi {
    /**
     * Calling this again asks the same subscription for its next update.
     */
    override suspend operator fun invoke(scope: CoroutineScope): AgentStreamUpdateFfi =
        streamSubscription.next()
}
