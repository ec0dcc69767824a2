package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatsSubscription
import dev.ipf.marmotkit.Marmot

/**
 * Starts the chats subscription for the account.
 */
internal class ChatsControllerChatStream(
    private val accountRef: String,
) {
    /**
     * Same flag as the chat-list stream, so both subscriptions for an account open the same way.
     */
    suspend operator fun invoke(marmot: Marmot): ChatsSubscription = marmot.subscribeChats(accountRef, true)
}
