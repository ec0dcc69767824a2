/*
 * Hands the account and stream id to the controller, which then watches that agent text stream.
 */
package dev.ipf.whitenoise.android.state

internal class AcceptInviteWatchStream(
    private val controller: ConversationController,
    private val account: String,
    private val streamId: String,
) {
    suspend operator fun invoke() {
        controller.watchAgentTextStream(account, streamId)
    }

}
