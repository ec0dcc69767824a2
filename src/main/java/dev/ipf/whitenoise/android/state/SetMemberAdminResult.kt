package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupMutationResultFfi
import dev.ipf.marmotkit.Marmot

/** Promotes the target member to admin in the controller's group, returning the detailed result. */
suspend fun Marmot.promoteAdminResult(
    account: String,
    controller: ConversationController,
    target: String,
): GroupMutationResultFfi = promoteAdminDetailed(account, controller.group.groupIdHex, target)
