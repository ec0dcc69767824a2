/*
 * Hands marking this one chat list item all read to the controller.
 */
package dev.ipf.whitenoise.android.ui.chats

import dev.ipf.whitenoise.android.state.ChatListItem
import dev.ipf.whitenoise.android.state.ChatsController

internal suspend fun markChatAllRead(
    controller: ChatsController,
    item: ChatListItem,
) {
    controller.markAllRead(item)
}
