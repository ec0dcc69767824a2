package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.Marmot

/** Sets the archived flag of the controller's group and returns the updated record. */
suspend fun Marmot.setArchivedUpdate(
    account: String,
    controller: ConversationController,
    archived: Boolean,
): AppGroupRecordFfi = setGroupArchived(account, controller.group.groupIdHex, archived)
