package dev.ipf.whitenoise.android.ui.chats

import androidx.compose.foundation.lazy.LazyListState

/**
 * Capping the animated distance keeps the scroll to the top short on long lists.
 */
internal suspend fun scrollChatListToTop(chatListState: LazyListState) {
    // Far down the list, jump to item 10 before animating the rest of the way to the top.
    if (chatListState.firstVisibleItemIndex > 10) {
        chatListState.scrollToItem(10)
    }
    chatListState.animateScrollToItem(0)
}
