/*
 * Calls Marmot's detailed self-demote for the account in the controller's group; demoteThenLeave
 * applies the returned details.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupMutationResultFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun selfDemoteOnMarmot(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
): GroupMutationResultFfi = marmot.selfDemoteAdminDetailed(account, controller.group.groupIdHex)
