/*
 * Fetches the controller's group member records for the account, making the same groupMembers call
 * as loadGroupMembers.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun loadLiveGroupMembers(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
): List<AppGroupMemberRecordFfi> = marmot.groupMembers(account, controller.group.groupIdHex)
