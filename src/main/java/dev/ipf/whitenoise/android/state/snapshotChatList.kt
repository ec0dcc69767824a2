/*
 * Returns the chat-list subscription's current rows in one suspending call, unlike
 * nextChatListUpdate's one-at-a-time updates.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.ChatListSubscription

internal suspend fun snapshotChatList(chatListStream: ChatListSubscription): List<ChatListRowFfi> =
    chatListStream.snapshot()
