/*
 * Fetches message records for the controller's group from Marmot for the given account, with a
 * fixed limit of 120.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun lookupMessageRecords(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
): List<AppMessageRecordFfi> = marmot.messages(accountRef = account, groupIdHex = controller.group.groupIdHex, limit = 120u)
