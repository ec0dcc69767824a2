package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupMutationResultFfi
import dev.ipf.marmotkit.Marmot

/**
 * Invites the member identified by [ref] to the group.
 */
internal suspend fun Marmot.inviteProfileRef(
    account: String,
    groupIdHex: String,
    ref: String,
): GroupMutationResultFfi =
    inviteMembersDetailed(account, groupIdHex, listOf(ref))
