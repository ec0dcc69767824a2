package dev.ipf.whitenoise.android.ui.navigation

/**
 * Where the chat list snaps back to after the user returns from a conversation or a profile.
 * Leaving the list records the chat that was at its top ([Pending]); once the list is visible
 * again the snap is armed ([Armed]) and published to the chat list, which scrolls back to that
 * chat and reports it handled ([Unarmed] again).
 */
sealed interface ChatListReturnHeadSnapState {
    /** Nothing to snap back to. */
    data object Unarmed : ChatListReturnHeadSnapState

    /** The list was left with [headId] at its top and is not visible yet. */
    data class Pending(val headId: String) : ChatListReturnHeadSnapState

    /** The list is visible again and should snap back to [headId]. */
    data class Armed(val headId: String) : ChatListReturnHeadSnapState
}

/** The head chat id this state carries, if any. */
private fun ChatListReturnHeadSnapState.headIdOrNull(): String? = when (this) {
    // Pending and Armed both yield their head. Leaving the list again before a snap is handled,
    // with no visible head reported, turns an Armed head back into Pending instead of dropping it.
    ChatListReturnHeadSnapState.Unarmed -> null
    is ChatListReturnHeadSnapState.Pending -> headId
    is ChatListReturnHeadSnapState.Armed -> headId
}

/** Forgets any snap, for account changes, fresh opens and notification routing. */
fun resetChatListReturnHeadSnap(): ChatListReturnHeadSnapState = ChatListReturnHeadSnapState.Unarmed

/**
 * Leaving the list for a conversation: remembers the visible head. Without a reported head the
 * one already carried is kept, so a quick second tap does not lose it.
 */
fun openGroupFromChatList(
    current: ChatListReturnHeadSnapState,
    visibleHeadId: String?,
): ChatListReturnHeadSnapState =
    (visibleHeadId ?: current.headIdOrNull())
        ?.let { ChatListReturnHeadSnapState.Pending(it) }
        ?: ChatListReturnHeadSnapState.Unarmed

/** Opening a profile over the list remembers the visible head the same way. */
fun presentProfileFromChatList(
    current: ChatListReturnHeadSnapState,
    visibleHeadId: String?,
): ChatListReturnHeadSnapState = openGroupFromChatList(current, visibleHeadId)

/**
 * A group opened from the profile sheet: the list stays hidden behind the conversation, so the
 * remembered head waits until the list shows again.
 */
fun openGroupFromProfileSheet(current: ChatListReturnHeadSnapState): ChatListReturnHeadSnapState =
    current.headIdOrNull()?.let { ChatListReturnHeadSnapState.Pending(it) } ?: ChatListReturnHeadSnapState.Unarmed

/** The profile sheet closed over the visible list: snap back now. */
fun dismissChatListProfile(current: ChatListReturnHeadSnapState): ChatListReturnHeadSnapState =
    onChatListBecameVisible(current)

/** The list became visible: a pending head is armed; any other state stays as it is. */
fun onChatListBecameVisible(current: ChatListReturnHeadSnapState): ChatListReturnHeadSnapState =
    if (current is ChatListReturnHeadSnapState.Pending) ChatListReturnHeadSnapState.Armed(current.headId) else current

/** The head the chat list should snap back to now, or null. */
fun publishedConversationReturnHead(current: ChatListReturnHeadSnapState): String? =
    (current as? ChatListReturnHeadSnapState.Armed)?.headId

/** The chat list snapped back: the armed head is spent. */
fun onConversationReturnHeadHandled(current: ChatListReturnHeadSnapState): ChatListReturnHeadSnapState =
    if (current is ChatListReturnHeadSnapState.Armed) ChatListReturnHeadSnapState.Unarmed else current
