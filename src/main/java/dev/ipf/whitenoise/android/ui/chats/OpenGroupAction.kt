/*
 * Callback object that opens a chat through openGroupFromVisibleList, passing the archived-view
 * flag, the visible list and the open callback.
 */
package dev.ipf.whitenoise.android.ui.chats

import dev.ipf.whitenoise.android.core.MessageBodyMatch
import dev.ipf.whitenoise.android.state.ChatListItem

internal class OpenGroupAction(
    private val item: ChatListItem,
    private val bodyMatch: MessageBodyMatch?,
    private val showArchived: Boolean,
    private val visibleItems: List<ChatListItem>,
    private val onOpenGroup: (ChatListItem, String?, Boolean, String?) -> Unit,
) : () -> Unit {
    override fun invoke() =
        openGroupFromVisibleList(
            showArchived = showArchived,
            visibleItems = visibleItems,
            onOpenGroup = onOpenGroup,
            item = item,
            targetMessageIdHex = bodyMatch?.messageIdHex,
            activateAccount = false,
        )
}
