/*
 * Declines, for the given account, the invite to the controller's current group, identified by its
 * hex group id, and returns Marmot's decline result.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupInviteDeclineResultFfi
import dev.ipf.marmotkit.Marmot

internal class DeclineGroupInviteCall(
    private val account: String,
    private val controller: ConversationController,
) {
    suspend operator fun invoke(marmot: Marmot): GroupInviteDeclineResultFfi = marmot.declineGroupInvite(
        account,
        controller.group.groupIdHex,
    )

}
