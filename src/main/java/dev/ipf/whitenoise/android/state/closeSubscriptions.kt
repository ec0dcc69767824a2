package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListSubscription
import dev.ipf.marmotkit.ChatsSubscription

// Closes both subscriptions independently; only the chats subscription's result is returned.
internal fun closeSubscriptions(
    chatListSubscription: ChatListSubscription?,
    chatsSubscription: ChatsSubscription?,
): Result<Unit?> {
    // Failures here are caught and dropped so the chats subscription still gets closed.
    runCatching { chatListSubscription?.close() }
    return runCatching { chatsSubscription?.close() }
}
