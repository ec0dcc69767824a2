package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListSubscription
import dev.ipf.marmotkit.ChatsSubscription
import kotlin.jvm.internal.Ref

// Closes both subscriptions independently; only the chats subscription's result is returned.
internal fun closeSubscriptions(
    chatListSubscription: Ref.ObjectRef<ChatListSubscription?>,
    chatsSubscription: Ref.ObjectRef<ChatsSubscription?>,
): Result<Unit?> {
    // Failures here are caught and dropped so the chats subscription still gets closed.
    runCatching { chatListSubscription.element?.close() }
    return runCatching { chatsSubscription.element?.close() }
}
