/*
 * Passes the target to promoteAdminDetailed for the controller's group, returning Marmot's
 * detailed group mutation result.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupMutationResultFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.promoteAdminOf(
    account: String,
    controller: ConversationController,
    target: String,
): GroupMutationResultFfi = promoteAdminDetailed(account, controller.group.groupIdHex, target)
