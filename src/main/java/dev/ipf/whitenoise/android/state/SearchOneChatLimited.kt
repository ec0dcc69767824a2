/*
 * Runs searchOneChat for one chat list item while holding a searchLimiter permit, so the shared
 * semaphore caps how many chat searches run at once.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.core.MessageBodyMatch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun ChatsController.searchOneChatLimited(
    searchLimiter: Semaphore,
    account: String,
    item: ChatListItem,
    needle: String,
    ciNeedle: String,
): MessageBodyMatch? = searchLimiter.withPermit {
    searchOneChat(account, item.group.groupIdHex, needle, ciNeedle)
}
