package dev.ipf.whitenoise.android.state

import android.util.Log
import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.ChatListUpdateTriggerFfi
import dev.ipf.marmotkit.GroupDetailsFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.whitenoise.android.BuildConfig
import dev.ipf.whitenoise.android.core.GroupProjector
import java.util.concurrent.CancellationException

/**
 * Folds a live chat-list row into the current one. A read-state trigger is authoritative. Any
 * other row whose read marker is older than the current one would bring back unread counts the
 * user already cleared, so the current read state is kept; a message newer than that marker
 * still marks the chat unread.
 */
internal fun ChatListRowFfi.reduceSubscriptionChatListRow(
    row: ChatListRowFfi,
    trigger: ChatListUpdateTriggerFfi,
): ChatListRowFfi {
    if (trigger == ChatListUpdateTriggerFfi.READ_STATE_CHANGED) return row
    val currentReadAt = lastReadTimelineAt ?: return row
    val incomingReadAt = row.lastReadTimelineAt
    if (incomingReadAt != null && incomingReadAt >= currentReadAt) return row
    val newerThanRead = (row.lastMessage?.timelineAt ?: 0uL) > currentReadAt
    return row.copy(
        unreadCount = if (newerThanRead) maxOf(unreadCount, 1uL) else unreadCount,
        hasUnread = hasUnread || newerThanRead,
        unreadMentionCount = unreadMentionCount,
        unreadMention = unreadMention,
        firstUnreadMessageIdHex = firstUnreadMessageIdHex ?: row.firstUnreadMessageIdHex.takeIf { newerThanRead },
        lastReadMessageIdHex = lastReadMessageIdHex,
        lastReadTimelineAt = lastReadTimelineAt,
    )
}

/**
 * Merges the row a mark-read call returned. Null (drop it) when it carries an older read marker
 * than the current row; otherwise its read state wins, keeping a newer last message of ours.
 */
internal fun ChatListRowFfi.mergeMarkReadChatListRow(row: ChatListRowFfi): ChatListRowFfi? {
    val currentReadAt = lastReadTimelineAt
    val incomingReadAt = row.lastReadTimelineAt
    if (currentReadAt != null && (incomingReadAt == null || incomingReadAt < currentReadAt)) return null
    val ours = lastMessage
    val theirs = row.lastMessage
    return if (ours != null && (theirs == null || ours.timelineAt > theirs.timelineAt)) {
        row.copy(lastMessage = ours, updatedAt = maxOf(updatedAt, row.updatedAt))
    } else {
        row
    }
}

/**
 * Restores the preview captured before an optimistic send, but only while the row still shows
 * that optimistic message; otherwise returns this same instance (nothing to undo).
 */
internal fun ChatListRowFfi.rollbackOptimisticChatListPreview(
    previous: ChatListRowFfi,
    optimisticMessageIdHex: String,
): ChatListRowFfi {
    if (lastMessage?.messageIdHex != optimisticMessageIdHex) return this
    return copy(lastMessage = previous.lastMessage, updatedAt = previous.updatedAt)
}

/** Debug-only note that a live row's higher unread count lost against our read state. */
internal fun logStaleChatListUnreadRejected(keptUnreadCount: ULong, incomingUnreadCount: ULong) {
    if (BuildConfig.DEBUG) {
        Log.i("DMChats", "stale chat list unread rejected kept=$keptUnreadCount incoming=$incomingUnreadCount")
    }
}

/** Short log form of a row; ids are cut to 8 characters. */
internal fun debugSummary(row: ChatListRowFfi): String =
    "row(id=${row.groupIdHex.take(8)} unread=${row.unreadCount} archived=${row.archived} " +
        "pending=${row.pendingConfirmation} last=${row.lastMessage?.messageIdHex?.take(8)})"

/** Short log form of a group record; ids are cut to 8 characters. */
internal fun debugSummary(group: AppGroupRecordFfi): String =
    "group(id=${group.groupIdHex.take(8)} admins=${group.admins.size} archived=${group.archived} " +
        "pending=${group.pendingConfirmation} membership=${group.selfMembership})"

/** Text of the row's last message to parse as markdown for the preview; null when there is none. */
internal fun chatRowPreviewMarkdownSource(row: ChatListRowFfi): String? =
    row.lastMessage
        ?.takeUnless { it.deleted }
        ?.plaintext
        ?.takeIf { it.isNotBlank() }

/**
 * Message id of a last message with no text (an attachment): its media kind must be resolved
 * locally to label the preview. Null when the row needs no resolve.
 */
internal fun chatRowNeedsMediaKindResolve(row: ChatListRowFfi): String? =
    row.lastMessage
        ?.takeIf { !it.deleted && it.plaintext.isBlank() && it.messageIdHex.isNotBlank() }
        ?.messageIdHex

/**
 * Stores an authoritative member list for one group and marks the group removed exactly when a
 * known current account is not among the members.
 */
internal fun applyAuthoritativeChatListMembers(
    groupIdHex: String,
    members: List<AppGroupMemberRecordFfi>,
    currentAccountIdHex: String?,
    memberCacheByGroup: Map<String, List<AppGroupMemberRecordFfi>>,
    removedGroupIds: Set<String>,
): AuthoritativeChatListMembers {
    val removed =
        when {
            currentAccountIdHex == null -> removedGroupIds
            members.none { GroupProjector.isActiveAccountMember(it, currentAccountIdHex) } -> removedGroupIds + groupIdHex
            else -> removedGroupIds - groupIdHex
        }
    return AuthoritativeChatListMembers(
        memberCacheByGroup = memberCacheByGroup + (groupIdHex to members),
        removedGroupIds = removed,
    )
}

/** A group detail snapshot reduced to the record and plain member records. */
internal data class AuthoritativeGroupDetails(
    val group: AppGroupRecordFfi,
    val members: List<AppGroupMemberRecordFfi>,
)

/** Reduces group details to the record and the member records the chat list caches. */
internal fun applyAuthoritativeGroupDetails(details: GroupDetailsFfi): AuthoritativeGroupDetails =
    AuthoritativeGroupDetails(
        group = details.group,
        members = details.members.map { AppGroupMemberRecordFfi(it.memberIdHex, it.account, it.local) },
    )

/**
 * Hands freshly applied members to the open conversation of the same group, so its member list
 * matches the chat list without another fetch.
 */
internal fun cacheAppliedGroupMembers(
    appState: WhiteNoiseAppState,
    account: String,
    groupIdHex: String,
    members: List<AppGroupMemberRecordFfi>,
) {
    appState.conversationController
        ?.takeIf { it.group.groupIdHex.equals(groupIdHex, ignoreCase = true) }
        ?.applyMembers(account, members)
}

/**
 * Parses preview text to markdown through the core; a parse failure yields an empty document so
 * the row falls back to plain text. Cancellation is rethrown.
 */
internal suspend fun parseMarkdownOrEmpty(appState: WhiteNoiseAppState, text: String): MarkdownDocumentFfi =
    try {
        appState.marmotIo { parseMarkdown(text) }
    } catch (e: Throwable) {
        rethrowIfCancellation(e)
        MarkdownDocumentFfi(emptyList(), false)
    }

/** Rethrows [e] when it is a cancellation, so catch-alls never swallow coroutine cancellation. */
internal fun rethrowIfCancellation(e: Throwable) {
    if (e is CancellationException) throw e
}
