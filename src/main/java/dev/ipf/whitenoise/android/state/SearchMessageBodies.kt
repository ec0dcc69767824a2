package dev.ipf.whitenoise.android.state

import dev.ipf.whitenoise.android.core.MessageBodyMatch
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Searches every chat's full message bodies concurrently (bounded, see
 * [searchOneChatLimited]).
 */
suspend fun searchMessageBodies(
    chats: List<ChatListItem>,
    controller: ChatsController,
    account: String,
    needle: String,
    ciNeedle: String,
): Map<String, MessageBodyMatch> = coroutineScope {
    // At most six chats are searched at the same time.
    val sem = Semaphore(6)
    // Results come back in chat order; chats with no match drop out, and if two matches share a
    // groupIdHex, the later one wins in the map.
    chats
        .map { item -> async { controller.searchOneChatLimited(sem, account, item, needle, ciNeedle) } }
        .awaitAll()
        .filterNotNull()
        .associateBy { it.groupIdHex }
}
