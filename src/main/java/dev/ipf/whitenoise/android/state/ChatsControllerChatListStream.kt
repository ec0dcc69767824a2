package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListSubscription
import dev.ipf.marmotkit.Marmot

/**
 * Opens the chat-list subscription for the account.
 */
internal class ChatsControllerChatListStream(
    private val accountRef: String,
) {
    /**
     * Passes true as the second argument on every call; the account reference is fixed at
     * construction.
     */
    suspend operator fun invoke(marmot: Marmot): ChatListSubscription = marmot.subscribeChatList(accountRef, true)
}
