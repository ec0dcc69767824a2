package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupMutationResultFfi
import dev.ipf.marmotkit.Marmot

/**
 * Promotes [target] to admin in the controller's group.
 */
suspend fun run(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
    target: String,
): GroupMutationResultFfi = marmot.promoteAdminDetailed(
    account, controller.group.groupIdHex, target,
)
