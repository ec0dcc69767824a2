/*
 * Reads the conversation group's MLS state from Marmot for one account, using the controller's hex
 * group id.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMlsStateFfi
import dev.ipf.marmotkit.Marmot

suspend fun fetchGroupMlsState(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
): AppGroupMlsStateFfi = marmot.groupMlsState(account, controller.group.groupIdHex)
