/*
 * Fetches an account's push debug info, identified by the controller's group hex id.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.GroupPushDebugInfoFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.groupPushDebugInfoOf(
    account: String,
    controller: ConversationController,
): GroupPushDebugInfoFfi = groupPushDebugInfo(account, controller.group.groupIdHex)
