/*
 * Has Marmot initialize chat read state for the controller's group, returning the resulting chat
 * list row.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.initializeReadStateOf(
    account: String,
    controller: ConversationController,
): ChatListRowFfi = initializeChatReadState(account, controller.group.groupIdHex)
