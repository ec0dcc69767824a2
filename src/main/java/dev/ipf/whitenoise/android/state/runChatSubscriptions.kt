/*
 * Pairs the chat-list collector and the chats collector and hands both to
 * runUntilFirstLiveSubscriptionEnds together with this scope. Both collectors share one
 * live-update flag, one controller and one account reference. How long they run is decided by that
 * helper, not here.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListSubscription
import dev.ipf.marmotkit.ChatsSubscription
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runChatSubscriptions(
    receivedLiveUpdate: Ref.BooleanRef,
    controller: ChatsController,
    chatListStream: ChatListSubscription,
    accountRef: String,
    chatStream: ChatsSubscription,
) {
    runUntilFirstLiveSubscriptionEnds(
        this,
        {
            // The chat-list collector is the first lambda and the chats collector the second; both
            // write to the same receivedLiveUpdate.
            collectChatListUpdates(
                receivedLiveUpdate = receivedLiveUpdate,
                controller = controller,
                chatListStream = chatListStream,
                accountRef = accountRef,
            )
        },
        {
            collectChatUpdates(
                receivedLiveUpdate = receivedLiveUpdate,
                controller = controller,
                chatStream = chatStream,
                accountRef = accountRef,
            )
        },
    )
}
