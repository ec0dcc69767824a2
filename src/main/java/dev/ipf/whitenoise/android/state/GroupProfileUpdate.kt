/*
 * Sends an update to the group name and description through Marmot and returns its send summary.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

internal class GroupProfileUpdate(
    private val account: String,
    private val controller: ConversationController,
    private val updatedName: String,
    private val updatedDescription: String,
) : suspend (Marmot) -> SendSummaryFfi {
    /**
     * Both strings are always sent, and the group id is taken from the controller when this is
     * invoked.
     */
    override suspend operator fun invoke(marmot: Marmot): SendSummaryFfi =
        marmot.updateGroupProfile(account, controller.group.groupIdHex, updatedName, updatedDescription)
}
