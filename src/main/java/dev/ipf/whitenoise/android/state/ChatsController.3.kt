package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.ChatListMessagePreviewFfi
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.ChatListUpdateTriggerFfi
import dev.ipf.marmotkit.GroupDetailsFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.whitenoise.android.core.GroupProjector
import dev.ipf.whitenoise.android.core.MediaPreviewFallback

internal class ChatsController internal constructor(private val appState: WhiteNoiseAppState) {
    /**
     * Insertion order is kept, and replacing an existing key keeps its original position.
     */
    private val chatRowsByGroup = linkedMapOf<String, ChatListRowFfi>()
    private var removedGroupIds: Set<String> = emptySet()

    private var groupRecordsById: Map<String, AppGroupRecordFfi> = emptyMap()
    private var memberCacheByGroup: Map<String, List<AppGroupMemberRecordFfi>> = emptyMap()
    private val inFlightMemberFetches = mutableSetOf<String>()

    private var memberCacheEpoch: Long = 0
    private var previewTokensByText: Map<String, MarkdownDocumentFfi> = emptyMap()

    private var mediaPreviewFallbackByMessageId: Map<String, MediaPreviewFallback> = emptyMap()

    /** Merge one group record into the in-memory group metadata and schedule a recompute. */
    private fun foldGroup(
        record: AppGroupRecordFfi,
        invalidateMembers: Boolean = true,
    ) {
        groupRecordsById = groupRecordsById + (record.groupIdHex to record)
        if (invalidateMembers) {
            invalidateMemberCacheForGroup(record.groupIdHex)
        }
        scheduleRecompute()
    }

    /** Drop the cached members of one group and bump the member cache epoch. */
    private fun invalidateMemberCacheForGroup(groupIdHex: String) {
        // A group whose members are still being fetched bumps the epoch even with nothing cached.
        // A group that is neither cached nor being fetched leaves the epoch unchanged.
        if (groupIdHex !in memberCacheByGroup && groupIdHex !in inFlightMemberFetches) return
        memberCacheByGroup = memberCacheByGroup - groupIdHex
        memberCacheEpoch += 1
    }

    /** Show a just-sent message as the row's preview; returns the row as it was before. */
    fun applyOptimisticSentPreview(groupIdHex: String, preview: ChatListMessagePreviewFfi): ChatListRowFfi? {
        accountRef ?: return null
        val current = chatRowsByGroup[chatRowKey(groupIdHex)] ?: return null
        chatRowsByGroup[chatRowKey(groupIdHex)] = current.copy(
            lastMessage = preview,
            updatedAt = maxOf(current.updatedAt, preview.timelineAt),
        )
        scheduleRecompute()
        // Returns null when no account is bound or the group has no row, and rollback then does
        // nothing.
        return current
    }

    /** Undo an optimistic preview, restoring from the row captured before it was applied. */
    fun rollbackOptimisticSentPreview(
        groupIdHex: String,
        optimisticMessageIdHex: String,
        previousRow: ChatListRowFfi?,
    ) {
        accountRef ?: return
        val previous = previousRow ?: return
        val key = chatRowKey(groupIdHex)
        val current = chatRowsByGroup[key] ?: return
        val restored =
            current.rollbackOptimisticChatListPreview(previous, optimisticMessageIdHex)
        // An identical instance means the rollback found nothing to undo, so no recompute is
        // scheduled.
        if (restored === current) return
        chatRowsByGroup[key] = restored
        scheduleRecompute()
    }

    /** Fold a locally committed group mutation without waiting for the remote epoch. */
    fun applyLocalGroupUpdate(record: AppGroupRecordFfi) {
        applyLocalGroupProjection(record, members = null)
    }

    /** Apply one newly committed authoritative detail snapshot without waiting for subscriptions. */
    fun applyLocalGroupDetails(record: AppGroupRecordFfi, members: List<AppGroupMemberRecordFfi>) {
        applyLocalGroupProjection(record, members)
    }

    private fun applyLocalGroupProjection(
        record: AppGroupRecordFfi,
        members: List<AppGroupMemberRecordFfi>?,
    ) {
        accountRef ?: return
        val rowKey = chatRowKey(record.groupIdHex)
        // Only groups that already have a record or a row are projected. Unknown groups are
        // ignored.
        if (groupRecordsById[record.groupIdHex] == null && rowKey !in chatRowsByGroup) return
        if (members != null) {
            // The epoch is bumped whenever a member list is supplied, even an empty one.
            memberCacheEpoch += 1
            // Members with blank ids get no profile request.
            members.forEach { member -> if (member.memberIdHex.isNotBlank()) appState.requestProfile(member.memberIdHex) }
            val applied = applyAuthoritativeChatListMembers(
                groupIdHex = record.groupIdHex,
                members = members,
                currentAccountIdHex = boundAccountIdHex() ?: appState.activeAccount?.accountIdHex,
                memberCacheByGroup = memberCacheByGroup,
                removedGroupIds = removedGroupIds,
            )
            memberCacheByGroup = applied.memberCacheByGroup
            removedGroupIds = applied.removedGroupIds
        }
        // A blank record name keeps the row's current group name.
        chatRowsByGroup[rowKey]?.let { row ->
            chatRowsByGroup[rowKey] =
                row.copy(
                    archived = record.archived,
                    groupName = record.name.ifBlank { row.groupName },
                    pendingConfirmation = record.pendingConfirmation,
                )
        }
        // Members are invalidated only when none were supplied, so an authoritative list just
        // written to the cache is not dropped right after.
        foldGroup(record, invalidateMembers = members == null)
    }

    /** Apply an authoritative group detail snapshot for a group this controller already knows. */
    fun applyProfileGroupDetails(account: String, details: GroupDetailsFfi) {
        accountRef ?: return
        val applied = applyAuthoritativeGroupDetails(details)
        val groupIdHex = applied.group.groupIdHex
        // The details are applied before this check, but nothing is cached or projected for a
        // group this controller does not know.
        if (groupRecordsById[groupIdHex] == null && chatRowKey(groupIdHex) !in chatRowsByGroup) return
        cacheAppliedGroupMembers(appState, account, groupIdHex, applied.members)
        applyLocalGroupProjection(applied.group, applied.members)
    }

    private fun currentProjectedItems(
        activeAccountIdHex: String? = boundAccountIdHex() ?: appState.activeAccount?.accountIdHex,
    ): List<ChatListItem> = getChatRows().map { row ->
        val source = chatRowPreviewMarkdownSource(row)
        chatListItemFromProjection(
            row = row,
            record = groupRecordsById[row.groupIdHex],
            currentAccountIdHex = activeAccountIdHex,
            members = memberCacheByGroup[row.groupIdHex],
            previewDocument = source?.let(previewTokensByText::get),
            mediaPreviewFallback = row.lastMessage
                ?.messageIdHex
                ?.let(mediaPreviewFallbackByMessageId::get),
            authoritativeRemoval = row.groupIdHex in removedGroupIds,
        )
    }

    /** Account id of the account whose label matches the bound account reference. */
    private fun boundAccountIdHex(): String? {
        val label = accountRef ?: return null
        // The first account with a matching label wins. Returns null when no label matches or no
        // account is bound.
        return appState.accounts.firstOrNull { it.label == label }?.accountIdHex
    }

    /** Project one row through the same current-cache path used by the full rebuild. */
    private fun projectChatRow(
        row: ChatListRowFfi,
        activeAccountIdHex: String? = boundAccountIdHex() ?: appState.activeAccount?.accountIdHex,
    ): ChatListItem {
        val source = chatRowPreviewMarkdownSource(row)
        // Uses the same inputs as currentProjectedItems, so a single row matches the full rebuild.
        return chatListItemFromProjection(
            row = row,
            record = groupRecordsById[row.groupIdHex],
            currentAccountIdHex = activeAccountIdHex,
            members = memberCacheByGroup[row.groupIdHex],
            previewDocument = source?.let(previewTokensByText::get),
            mediaPreviewFallback = row.lastMessage
                ?.messageIdHex
                ?.let(mediaPreviewFallbackByMessageId::get),
            authoritativeRemoval = row.groupIdHex in removedGroupIds,
        )
    }

    fun sharedGroupsWith(accountIdHex: String, activeAccountIdHex: String?): List<ChatListItem> {
        // Blank ids yield no groups. Rows without cached members are excluded, and membership is
        // compared case-insensitively.
        val other = accountIdHex.trim().takeIf(String::isNotEmpty) ?: return emptyList()
        val current = activeAccountIdHex?.trim()?.takeIf(String::isNotEmpty) ?: return emptyList()
        return getChatRows().asSequence().filter { row ->
            val members = memberCacheByGroup[row.groupIdHex] ?: return@filter false
            members.any { it.memberIdHex.equals(other, ignoreCase = true) } &&
                members.any { it.memberIdHex.equals(current, ignoreCase = true) }
        }.map { projectChatRow(it, activeAccountIdHex) }.toList()
    }

    fun profileAddableGroups(targetAccountIdHex: String, activeAccountIdHex: String?): List<ChatListItem> =
        profileAddableGroupItems(
            items = currentProjectedItems(activeAccountIdHex),
            targetAccountIdHex = targetAccountIdHex,
            activeAccountIdHex = activeAccountIdHex,
        )

    fun existingDirectChat(reference: String): ChatListItem? {
        // Rows pending confirmation are skipped, and the target may match as an account id or as
        // an npub, ignoring case.
        val normalized = reference.trim().takeIf(String::isNotEmpty) ?: return null
        val currentAccount = boundAccountIdHex() ?: appState.activeAccount?.accountIdHex
        return getChatRows().asSequence()
            .filterNot(ChatListRowFfi::pendingConfirmation)
            .firstOrNull { row ->
                // Rows without cached membership are never matched.
                val members = memberCacheByGroup[row.groupIdHex] ?: return@firstOrNull false
                GroupProjector.isImplicitDmWith(
                    members = members,
                    title = row.groupName,
                    currentAccountIdHex = currentAccount,
                    targetAccountIdHex = normalized,
                ) { account ->
                    appState.npub(account).equals(normalized, ignoreCase = true)
                }
            }?.let { projectChatRow(it) }
    }

    /**
     * Tries the keyed lookup first, then falls back to a case-insensitive scan of all rows.
     */
    fun chatItemForGroup(groupIdHex: String): ChatListItem? =
        (
            chatRowsByGroup[chatRowKey(groupIdHex)]
                ?: getChatRows().firstOrNull {
                    it.groupIdHex.equals(groupIdHex, ignoreCase = true)
                }
            )?.let(::projectChatRow)

    /**
     * Unlike chatItemForGroup, this checks the keyed map only, with no case-insensitive fallback.
     */
    fun containsGroup(groupIdHex: String): Boolean = chatRowKey(groupIdHex) in chatRowsByGroup

    /**
     * Rows pending confirmation are never offered as targets.
     */
    fun forwardTargets(): List<ChatListItem> =
        currentProjectedItems()
            .filterNot { it.group.pendingConfirmation }
            .sortChatListItems()

    /** Fold one row into the map, reducing against the current row when a trigger is given. */
    internal fun foldChatRow(
        row: ChatListRowFfi,
        trigger: ChatListUpdateTriggerFfi? = null,
    ) {
        val key = chatRowKey(row.groupIdHex)
        val current = chatRowsByGroup[key]
        // The incoming row replaces the current one wholesale when there is no current row or no
        // trigger.
        val merged = if (current == null || trigger == null) {
            row
        } else {
            current.reduceSubscriptionChatListRow(row, trigger)
        }
        // This only logs when the reducer kept a lower unread count than the incoming row. The
        // merged row is stored as is.
        if (current != null && row.unreadCount > merged.unreadCount) {
            logStaleChatListUnreadRejected(merged.unreadCount, row.unreadCount)
        }
        // Equal rows skip both the store and the recompute.
        if (merged == current) return
        chatRowsByGroup[key] = merged
        scheduleRecompute()
    }

    fun applyChatListRow(row: ChatListRowFfi) {
        accountRef ?: return
        val key = chatRowKey(row.groupIdHex)
        val current = chatRowsByGroup[key] ?: run {
            // A group with no row is stored directly, with no mark-read merge.
            foldChatRow(row)
            return
        }
        // A null merge drops the update.
        val merged = current.mergeMarkReadChatListRow(row) ?: return
        foldChatRow(merged)
    }

    private var accountRef: String? = null

    /** Replace all chat rows with the given rows, keyed by group. */
    private fun replaceChatRows(rows: List<ChatListRowFfi>) {
        // Later rows with the same key overwrite earlier ones. No recompute is scheduled here.
        chatRowsByGroup.clear()
        rows.forEach { row -> chatRowsByGroup[chatRowKey(row.groupIdHex)] = row }
    }

    /** Drop one group's row and schedule a recompute. */
    internal fun removeChatRow(groupIdHex: String) {
        // The recompute is scheduled even when no row was present.
        chatRowsByGroup.remove(chatRowKey(groupIdHex))
        scheduleRecompute()
    }
}
