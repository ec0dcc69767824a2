/*
 * Fetches an account's group MLS state, identified by the controller's group hex id.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMlsStateFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.groupMlsStateOf(
    account: String,
    controller: ConversationController,
): AppGroupMlsStateFfi = groupMlsState(account, controller.group.groupIdHex)
