/*
 * Holds the state of one chat-list row: the group id, archive and pending-confirmation flags,
 * title and avatar, an optional last-message preview, unread and mention counters beside their
 * boolean flags, read markers, update time and own membership.
 */
package dev.ipf.marmotkit

data class ChatListRowFfi(
    var groupIdHex: String,
    var archived: Boolean,
    var pendingConfirmation: Boolean,
    /** Display title. */
    var title: String,
    var groupName: String,
    /** Group image URL, if any. */
    var avatarUrl: String?,
    var avatar: ChatListAvatarFfi?,
    var lastMessage: ChatListMessagePreviewFfi?,
    var unreadCount: ULong,
    var hasUnread: Boolean,
    var unreadMentionCount: ULong,
    var unreadMention: Boolean,
    var firstUnreadMessageIdHex: String?,
    var lastReadMessageIdHex: String?,
    var lastReadTimelineAt: ULong?,
    var updatedAt: ULong,
    var selfMembership: SelfMembershipFfi
) {
    companion object
}
