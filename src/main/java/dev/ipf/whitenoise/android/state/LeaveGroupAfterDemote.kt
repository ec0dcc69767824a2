/*
 * Leaves the controller's group for the account; demoteThenLeave runs it after the self-demote
 * returns.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

internal suspend fun leaveGroupAfterDemote(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
): SendSummaryFfi = marmot.leaveGroup(account, controller.group.groupIdHex)
