package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupEncryptedMediaComponentFfi
import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.ChatListMessagePreviewFfi
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.whitenoise.android.core.MediaPreviewFallback

/**
 * One chat as the chat list shows it: the group record, the live chat-list row it was projected
 * from, and what the controller has resolved for it so far (members, parsed preview, media label).
 */
data class ChatListItem(
    val group: AppGroupRecordFfi,
    // The group id hex; the key used by selection, search results and navigation.
    val id: String = group.groupIdHex,
    val projection: ChatListRowFfi? = null,
    val title: String = projection?.title?.ifBlank { null } ?: group.name,
    // The row's last message, if any.
    val latest: ChatListMessagePreviewFfi? = projection?.lastMessage,
    val previewDocument: MarkdownDocumentFfi? = null,
    val mediaPreviewFallback: MediaPreviewFallback? = null,
    // Null until the group's members have been fetched.
    val members: List<AppGroupMemberRecordFfi>? = null,
    val memberCount: Int = members?.size ?: 0,
    // In a two-person chat, the account on the other side.
    val otherMemberAccount: String? = null,
    // True once an authoritative member list no longer contains the current account.
    val removed: Boolean = false,
)

/**
 * Builds the list item for one chat-list row. A row whose group record has not arrived yet gets a
 * record built from the row itself, so it can be shown (and sorted or archived) right away.
 */
internal fun chatListItemFromProjection(
    row: ChatListRowFfi,
    record: AppGroupRecordFfi?,
    currentAccountIdHex: String?,
    members: List<AppGroupMemberRecordFfi>?,
    previewDocument: MarkdownDocumentFfi?,
    mediaPreviewFallback: MediaPreviewFallback?,
    authoritativeRemoval: Boolean,
): ChatListItem {
    val group = record ?: groupRecordFromRow(row)
    // The other side of a two-person chat: the only member that is not the current account.
    val otherMemberAccount =
        members
            ?.filterNot { currentAccountIdHex != null && it.memberIdHex.equals(currentAccountIdHex, ignoreCase = true) }
            ?.singleOrNull()
            ?.memberIdHex
    return ChatListItem(
        group = group,
        id = row.groupIdHex,
        projection = row,
        title = row.title.ifBlank { row.groupName.ifBlank { group.name } },
        latest = row.lastMessage,
        previewDocument = previewDocument,
        mediaPreviewFallback = mediaPreviewFallback,
        members = members,
        memberCount = members?.size ?: 0,
        otherMemberAccount = otherMemberAccount,
        removed = authoritativeRemoval,
    )
}

// Stand-in group record for a row whose record has not been delivered by the chats subscription.
private fun groupRecordFromRow(row: ChatListRowFfi): AppGroupRecordFfi =
    AppGroupRecordFfi(
        groupIdHex = row.groupIdHex,
        endpoint = "",
        name = row.groupName,
        description = "",
        admins = emptyList(),
        relays = emptyList(),
        nostrGroupIdHex = "",
        avatarUrl = row.avatarUrl,
        avatarDim = null,
        avatarThumbhash = null,
        imageHashHex = row.avatar?.imageHashHex,
        encryptedMedia = AppGroupEncryptedMediaComponentFfi(0u, "", false, "", emptyList(), emptyList()),
        disappearingMessageSecs = 0uL,
        archived = row.archived,
        pendingConfirmation = row.pendingConfirmation,
        selfMembership = row.selfMembership,
        welcomerAccountIdHex = null,
        viaWelcomeMessageIdHex = null,
    )

/**
 * Newest activity first (the row's updatedAt, else its last message time); ties keep a stable
 * order by group id.
 */
internal fun sortChatListItems(items: List<ChatListItem>): List<ChatListItem> =
    items.sortedWith(
        compareByDescending<ChatListItem> { it.projection?.updatedAt ?: it.latest?.timelineAt ?: 0uL }
            .thenBy { it.id },
    )

/**
 * Unread badge for an account: unread messages across its chats that are not archived and that
 * it is still a member of (as far as the members are known; an unknown account id skips that
 * check).
 */
internal fun accountUnreadCount(items: List<ChatListItem>, accountIdHex: String?): Int =
    items
        .filter { item ->
            val members = item.members
            !item.group.archived &&
                !item.removed &&
                (accountIdHex == null || members == null || members.any { it.memberIdHex.equals(accountIdHex, ignoreCase = true) })
        }
        .sumOf { (it.projection?.unreadCount ?: 0uL).toInt() }

/**
 * Groups the target profile can be added to: confirmed groups the active account administers and
 * is still in, whose known members do not include the target yet.
 */
internal fun profileAddableGroupItems(
    items: List<ChatListItem>,
    targetAccountIdHex: String,
    activeAccountIdHex: String?,
): List<ChatListItem> {
    val target = targetAccountIdHex.trim().takeIf(String::isNotEmpty) ?: return emptyList()
    val active = activeAccountIdHex?.trim()?.takeIf(String::isNotEmpty) ?: return emptyList()
    return sortChatListItems(
        items.filter { item ->
            val members = item.members ?: return@filter false
            !item.group.pendingConfirmation &&
                !item.removed &&
                item.group.admins.any { it.equals(active, ignoreCase = true) } &&
                members.none { it.memberIdHex.equals(target, ignoreCase = true) }
        },
    )
}
