/*
 * Sends a message retention change for the controller's group through Marmot and returns its send
 * summary.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

internal class MessageRetentionUpdate(
    private val account: String,
    private val controller: ConversationController,
    private val disappearingMessageSecs: ULong,
) : suspend (Marmot) -> SendSummaryFfi {
    /**
     * The seconds value is passed through unconverted as a ULong.
     */
    override suspend operator fun invoke(marmot: Marmot): SendSummaryFfi =
        marmot.updateMessageRetention(account, controller.group.groupIdHex, disappearingMessageSecs)
}
