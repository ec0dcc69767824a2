/*
 * Fetches one group's member records for an account by delegating straight to Marmot's
 * groupMembers.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.groupMembersForFetch(
    account: String,
    groupIdHex: String,
): List<AppGroupMemberRecordFfi> = groupMembers(account, groupIdHex)
