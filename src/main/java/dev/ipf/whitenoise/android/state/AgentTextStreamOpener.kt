/*
 * Opens an agent text stream once a Marmot is supplied, and hands back the subscription.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AgentStreamSubscription
import dev.ipf.marmotkit.Marmot

internal class AgentTextStreamOpener(
    private val account: String,
    private val controller: ConversationController,
    private val streamId: String,
) : suspend (Marmot) -> AgentStreamSubscription {
    /**
     * Reads the group id from the controller each time this is invoked, not when the object is
     * built.
     */
    override suspend operator fun invoke(marmot: Marmot): AgentStreamSubscription =
        marmot.watchAgentTextStream(account, controller.group.groupIdHex, streamId, null, false)
}
