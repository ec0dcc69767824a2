/*
 * Removes one member from the conversation's group by passing the single target as a one-element
 * list to Marmot's batch removal call.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupMutationResultFfi
import dev.ipf.marmotkit.Marmot

import kotlin.collections.listOf

suspend fun removeMemberResult(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
    target: String,
): GroupMutationResultFfi =
    marmot.removeMembersDetailed(account, controller.group.groupIdHex, listOf(target))
