/*
 * Sends a change to the group avatar URL through Marmot and returns its send summary.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

internal class GroupAvatarUrlUpdate(
    private val account: String,
    private val controller: ConversationController,
    private val normalized: String,
) : suspend (Marmot) -> SendSummaryFfi {
    /**
     * The URL is passed as given, and the group id is read at call time.
     */
    override suspend operator fun invoke(marmot: Marmot): SendSummaryFfi =
        marmot.updateGroupAvatarUrl(account, controller.group.groupIdHex, normalized, null, null)
}
