/*
 * Fetches the controller's group member records for the given account from the Marmot instance.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun loadGroupMembers(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
): List<AppGroupMemberRecordFfi> = marmot.groupMembers(account, controller.group.groupIdHex)
