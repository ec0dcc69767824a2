package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListSubscription
import dev.ipf.marmotkit.ChatsSubscription

import kotlinx.coroutines.CoroutineScope

/**
 * Closes each stream independently so one failing close doesn't mask the other.
 */
internal class ChatsControllerCloseSubscriptions(
    private val chatListSubscription: ChatListSubscription?,
    private val chatsSubscription: ChatsSubscription?,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit?> {
        // The first close is wrapped separately and its result dropped, so a failure here never
        // stops the second close.
        runCatching { chatListSubscription?.close() }
        // Only the chats close outcome is returned; a null subscription yields success with a null
        // value.
        return runCatching { chatsSubscription?.close() }
    }
}
