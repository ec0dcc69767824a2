/*
 * Sends the given member references to inviteMembersDetailed for the controller's group, returning
 * the detailed mutation result.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupMutationResultFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.inviteMembersOf(
    account: String,
    controller: ConversationController,
    refs: List<String>,
): GroupMutationResultFfi = inviteMembersDetailed(account, controller.group.groupIdHex, refs)
