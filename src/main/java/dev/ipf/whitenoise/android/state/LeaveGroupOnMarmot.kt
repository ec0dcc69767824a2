/*
 * Leaves the controller's group for the account; leaveGroupUnlessSole uses it when no self-demote
 * is needed.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SendSummaryFfi

internal suspend fun leaveGroupOnMarmot(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
): SendSummaryFfi = marmot.leaveGroup(account, controller.group.groupIdHex)
