/*
 * Returns every member of the given group for the account, as groupMembers gives them, with no
 * filtering.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.Marmot

suspend fun Marmot.soleAdminMembers(account: String, groupIdHex: String): List<AppGroupMemberRecordFfi> =
    groupMembers(account, groupIdHex)
