/*
 * Deletes one reaction, addressed by its event id, from the controller's current group through a
 * Marmot instance supplied per call.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal class DeleteReactionAction(
    private val account: String,
    private val controller: ConversationController,
    private val reactionEventId: String,
) {
    suspend operator fun invoke(marmot: Marmot) = marmot.deleteMessage(account, controller.group.groupIdHex, reactionEventId)
}
