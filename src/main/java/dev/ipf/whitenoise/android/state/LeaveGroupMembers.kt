/*
 * Fetches a group's member records by delegating straight to Marmot's groupMembers, exactly as
 * groupMembersForFetch does.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.leaveGroupMembers(
    account: String,
    groupIdHex: String,
): List<AppGroupMemberRecordFfi> = groupMembers(account, groupIdHex)
