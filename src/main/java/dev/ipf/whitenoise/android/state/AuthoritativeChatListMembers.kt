/*
 * Pairs member records keyed by group id with a set of removed group ids.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi

data class AuthoritativeChatListMembers(
    val memberCacheByGroup: Map<String, List<AppGroupMemberRecordFfi>>,
    val removedGroupIds: Set<String>,
)
