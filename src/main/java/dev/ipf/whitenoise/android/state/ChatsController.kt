package dev.ipf.whitenoise.android.state

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.ChatListMessagePreviewFfi
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.ChatListSubscription
import dev.ipf.marmotkit.ChatListUpdateTriggerFfi
import dev.ipf.marmotkit.ChatsSubscription
import dev.ipf.marmotkit.GroupDetailsFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.marmotkit.TimelineMessageRecordFfi
import dev.ipf.whitenoise.android.BuildConfig
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.AvatarImageLoader
import dev.ipf.whitenoise.android.core.ChatListMessageSearch
import dev.ipf.whitenoise.android.core.GroupProjector
import dev.ipf.whitenoise.android.core.MediaPreviewFallback
import dev.ipf.whitenoise.android.core.MessageBodyMatch
import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.core.ProfileSanitizer
import dev.ipf.whitenoise.android.core.TimelineProjector
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

// Keeps chat list state and manages the live chat subscriptions of the bound account.
class ChatsController(
    // Internal so the leave helpers (ChatsControllerLeaveGroup, LeaveGroupSteps) can reach it.
    internal val appState: WhiteNoiseAppState,
) {
    var items: List<ChatListItem> by mutableStateOf(emptyList())
        private set
    var archivedItems: List<ChatListItem> by mutableStateOf(emptyList())
        private set
    var isLoading: Boolean by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
        private set

    /**
     * Account ref this controller is currently bound to, or null if unbound.
     */
    var boundAccountRef: String? by mutableStateOf(null)
        private set

    // Backing state.
    private var activeChatsSubscription: ChatsSubscription? = null
    private var activeChatListSubscription: ChatListSubscription? = null
    // Active-account scope; set by [bind].
    private var accountRef: String? = null
    // Bind generation, bumped on every `bind()` call.
    private var bindEpoch: Long = 0
    // Once set, [bind] returns without doing anything.
    private var isCleared = false
    private var memberCacheEpoch: Long = 0

    /**
     * Tracks the bind job backing [activeChatListSubscription]. Cancelled and
     * joined on close.
     */
    private var bindJob: Job? = null

    // Per-chat slice keyed by lowercase group id hex, i.e. by `chatRowKey(groupIdHex)`.
    // Insertion order is kept, and replacing an existing key keeps its original position.
    private val chatRowsByGroup: LinkedHashMap<String, ChatListRowFfi> = LinkedHashMap()

    // Separate per-source maps for groups and members.
    private var groupRecordsById: Map<String, AppGroupRecordFfi> = emptyMap()

    // Chat list visibility for the selected account. Starts true, so the first bind publishes
    // its rows at once instead of waiting for setChatListVisible.
    private var chatListVisible: Boolean = true
    // Keyed by group id hex.
    private var memberCacheByGroup: Map<String, List<AppGroupMemberRecordFfi>> = emptyMap()

    /**
     * Group ids removed locally: local leave tombstones, keyed by hex group id; added by
     * `markGroupLeft`.
     */
    private var removedGroupIds: Set<String> = emptySet()

    // Member fetches are gated by a Semaphore, and a Set of group ids we have already issued
    // (or are issuing) a fetch for dedupes repeat schedules. The cache is populated regardless
    // of whether the current user is still in the group.
    // Per-group guard against duplicate member fetches; at most four run at once.
    private val inFlightMemberFetches: MutableSet<String> = mutableSetOf()
    /**
     * Four permits mean at most four member fetches run at once. Further fetches suspend until a
     * permit is released.
     */
    private val memberFetchGate = Semaphore(permits = 4)

    // Parsed-preview cache. Background preview parses are guarded by a Semaphore. The map keys
    // on the raw markdown preview source so a token tree survives across epochs whenever the
    // underlying text did not change.
    private var previewTokensByText: Map<String, MarkdownDocumentFfi> = emptyMap()
    private var mediaPreviewFallbackByMessageId: Map<String, MediaPreviewFallback> = emptyMap()
    private val inFlightPreviewParses: MutableSet<String> = mutableSetOf()

    // In-flight local media classifications: message ids whose media kind resolve is in flight,
    // so no duplicate task is started for them.
    private val inFlightMediaKindResolves: MutableSet<String> = mutableSetOf()
    private val previewParseGate = Semaphore(permits = 4)
    private val mediaKindResolveGate = Semaphore(permits = 4)

    /**
     * Guards the account binding and the active subscriptions while they are
     * handed off or torn down.
     */
    private val liveSubscriptionLock = Any()

    // Scope for coalesced recomputes on the main thread. The fetch, parse and resolve tasks are
    // launched here too: they mutate the maps above without locks, so they must stay confined to
    // the main thread (the Semaphores only bound how many backend calls are in flight).
    private val recomputeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var recomputeScheduled = false
    private var pendingRecompute = false

    /**
     * Locale.ROOT keeps keys independent of the device locale, so "ABCD" and "abcd" map to the
     * same row "abcd".
     */
    private fun chatRowKey(groupIdHex: String): String = groupIdHex.lowercase(Locale.ROOT)

    /**
     * This is a live view of the map values in insertion order, not a snapshot.
     */
    private val chatRows: Collection<ChatListRowFfi> get() = chatRowsByGroup.values

    // MARK: - Teardown

    /**
     * Closes the live subscriptions if [accountRef] may tear them down, then
     * cancels and joins the bind job when that is allowed from the caller's job.
     */
    suspend fun closeLiveSubscriptionsForAccountTeardown(accountRef: String?) {
        val teardown =
            synchronized(liveSubscriptionLock) {
                if (!shouldTeardownLiveSubscriptionsForAccount(
                        accountRef,
                        this.accountRef,
                        boundAccountRef,
                    )
                ) {
                    // A null result makes the function return early without closing or cancelling
                    // anything.
                    null
                } else {
                    // Unbind before closing so later subscription callbacks see no account.
                    this.accountRef = null
                    boundAccountRef = null
                    // The handles are taken and the fields cleared under the same lock, so a
                    // second teardown for the same account finds null subscriptions.
                    Triple(activeChatListSubscription, activeChatsSubscription, bindJob).also {
                        activeChatListSubscription = null
                        activeChatsSubscription = null
                    }
                }
            }
                ?: return
        val (chatListSubscription, chatsSubscription, job) = teardown
        // Closing runs on the IO dispatcher and outside the lock, so a slow close never blocks
        // threads waiting on liveSubscriptionLock. NonCancellable lets the close finish even if
        // the caller is cancelled midway.
        withContext(NonCancellable + Dispatchers.IO) {
            closeSubscriptions(chatListSubscription, chatsSubscription)
        }
        // The bind job is cancelled and joined only when this check passes. The check is given the
        // caller's own Job for comparison.
        if (shouldCancelLiveSubscriptionJob(
                job,
                currentCoroutineContext()[Job],
            )
        ) {
            job?.cancelAndJoin()
        }
    }

    // ─── bind ───────────────────────────────────────────────────────────────

    /**
     * Binds the controller to `accountRef`: resets the backing state, catches
     * the accounts up, then keeps the chat-list and chats subscriptions live,
     * retrying with a growing delay until the account is unbound or the
     * calling job is cancelled. A null `accountRef` only resets the state.
     */
    @Suppress("CyclomaticComplexMethod")
    suspend fun bind(accountRef: String?) {
        if (isCleared) return
        // Remember the job running this bind so teardown can find it.
        val job = coroutineContext[Job]
        synchronized(liveSubscriptionLock) {
            bindJob = job
        }
        if (BuildConfig.DEBUG) {
            // Only the first 8 characters of the account ref are logged.
            android.util.Log.i("DMChats", "bind account=${accountRef?.take(8)}")
        }
        this.accountRef = accountRef
        boundAccountRef = accountRef
        resetBackingState()
        bindEpoch += 1L
        recompute()
        error = null
        if (accountRef == null) {
            synchronized(liveSubscriptionLock) {
                // Clear only our own job; a newer bind may already have replaced it.
                if (bindJob === job) bindJob = null
            }
            return
        }
        isLoading = true

        try {
            appState.catchUpAccounts()
            var retryDelayMs = 500L
            while (coroutineContext.isActive &&
                shouldRetryLiveSubscriptionForAccount(accountRef, boundAccountRef)
            ) {
                // These locals track only what this attempt opened, so the finally block closes
                // exactly those, even when opening the second subscription fails.
                var chatListSubscription: ChatListSubscription? = null
                var chatsSubscription: ChatsSubscription? = null
                val receivedLiveUpdate = Ref.BooleanRef()
                try {
                    // Open both live subscriptions before taking their
                    // initial snapshots.
                    val chatListStream =
                        appState.marmotIo {
                            ChatsControllerChatListStream(
                                accountRef = accountRef,
                            )(this)
                        }
                    chatListSubscription = chatListStream
                    val chatStream =
                        appState.marmotIo {
                            ChatsControllerChatStream(
                                accountRef = accountRef,
                            )(this)
                        }
                    chatsSubscription = chatStream
                    // The account can change while the two suspending opens run; return here so
                    // nothing is published for an account that is no longer bound.
                    if (!shouldRetryLiveSubscriptionForAccount(accountRef, boundAccountRef)) {
                        return
                    }
                    // Check again under the lock teardown uses, so subscriptions are installed as
                    // active only while this account is still bound.
                    synchronized(liveSubscriptionLock) {
                        if (!shouldRetryLiveSubscriptionForAccount(accountRef, boundAccountRef)) {
                            return@synchronized
                        }
                        activeChatListSubscription = chatListStream
                        activeChatsSubscription = chatStream
                    }
                    val rowList =
                        withContext(Dispatchers.IO) {
                            snapshotChatList(chatListStream)
                        }

                    replaceChatRows(rowList)
                    // Request the profiles behind every chat row.
                    chatRows.forEach { requestChatRowProfiles(it) }

                    // Load the group records from the chats subscription.
                    val records =
                        withContext(Dispatchers.IO) {
                            ChatsControllerBindSnapshot(chatStream)(this)
                        }
                    // With duplicate group ids, associateBy keeps the last record.
                    groupRecordsById = records.associateBy { it.groupIdHex }
                    // Request each group's member profiles.
                    groupRecordsById.values.forEach { requestGroupProfiles(it) }
                    if (BuildConfig.DEBUG) {
                        android.util.Log.i(
                            "DMChats",
                            "snapshot account=${accountRef.take(8)} rows=${chatRows.size} groups=${groupRecordsById.size} " +
                                "${chatRows.map { debugSummary(it) }}",
                        )
                    }
                    isLoading = false
                    error = null
                    recompute()
                    // Stream live updates until the subscriptions end.
                    coroutineScope {
                        runChatSubscriptions(
                            receivedLiveUpdate,
                            this@ChatsController,
                            chatListStream,
                            accountRef,
                            chatStream,
                        )
                    }
                } catch (e: CancellationException) {
                    // Rethrow so cancellation ends the loop instead of being logged and retried
                    // like a subscription failure.
                    throw e
                } catch (e: Throwable) {
                    // Only surface the error when no rows are on screen yet;
                    // the loop below retries the subscriptions.
                    if (BuildConfig.DEBUG) {
                        val msg = e.message ?: e.javaClass.simpleName
                        android.util.Log.e("DMChats", "live chat subscription failed account=${accountRef.take(8)}: $msg", e)
                    } else {
                        // Release builds log only the exception class, never its message.
                        android.util.Log.e("DMChats", "operation failed: ${e.javaClass.simpleName}")
                    }
                    if (chatRows.isEmpty()) {
                        isLoading = false
                        error = e.message ?: e.javaClass.simpleName
                    }
                } finally {
                    // NonCancellable lets the close run on a cancelled job too; otherwise
                    // withContext would throw before either subscription is closed.
                    withContext(NonCancellable + Dispatchers.IO) {
                        ChatsControllerCloseSubscriptions(chatListSubscription, chatsSubscription)(this)
                    }
                    synchronized(liveSubscriptionLock) {
                        // Identity checks leave alone any subscription that a later attempt has
                        // installed.
                        if (activeChatListSubscription === chatListSubscription) activeChatListSubscription = null
                        if (activeChatsSubscription === chatsSubscription) activeChatsSubscription = null
                    }
                }
                // Do not retry once the job is cancelled or the bound account has changed.
                if (!coroutineContext.isActive ||
                    !shouldRetryLiveSubscriptionForAccount(accountRef, boundAccountRef)
                ) {
                    break
                }
                // Whether this attempt streamed any live update is passed in, so the wait can
                // depend on it.
                retryDelayMs = liveSubscriptionRetryDelayMillisAfterAttempt(retryDelayMs, receivedLiveUpdate.element)
                if (BuildConfig.DEBUG) {
                    android.util.Log.i("DMChats", "chat subscriptions ended; retrying in ${retryDelayMs}ms account=${accountRef.take(8)}")
                }
                delay(retryDelayMs)
                retryDelayMs = nextLiveSubscriptionRetryDelayMillis(retryDelayMs)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (BuildConfig.DEBUG) {
                val msg = e.message ?: e.javaClass.simpleName
                android.util.Log.e("DMChats", "bind failed account=${accountRef.take(8)}: $msg", e)
            } else {
                android.util.Log.e("DMChats", "operation failed: ${e.javaClass.simpleName}")
            }
            isLoading = false
            error = e.message ?: e.javaClass.simpleName
        } finally {
            synchronized(liveSubscriptionLock) {
                // Same ownership check as above, run on every exit path, including cancellation.
                if (bindJob === job) bindJob = null
            }
            if (BuildConfig.DEBUG) {
                android.util.Log.i("DMChats", "unbind account=${accountRef.take(8)} (chat-list + chats subscriptions closed)")
            }
        }
    }

    /** Merge one group record into the in-memory group metadata and schedule a recompute. */
    internal fun foldGroup(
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
    ): List<ChatListItem> = chatRows.map { row ->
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
        return chatRows.asSequence().filter { row ->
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
        return chatRows.asSequence()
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
                ?: chatRows.firstOrNull {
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
        sortChatListItems(
            currentProjectedItems()
                .filterNot { it.group.pendingConfirmation },
        )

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

    /**
     * Body-text filter backing the chat-list search. Returns, per `groupIdHex`, the first eligible
     * matching message found while walking each chat's paginated history.
     */
    suspend fun searchMessageBodies(chats: List<ChatListItem>, rawQuery: String): Map<String, MessageBodyMatch> {
        val account = accountRef ?: return emptyMap()
        val needle = rawQuery.trim()
        if (needle.isEmpty()) return emptyMap()
        // The lowercased needle drives matching; the trimmed original builds the snippet.
        val ciNeedle = needle.lowercase()

        return withContext(Dispatchers.IO) {
            // Chats are searched concurrently, at most six at once (top-level searchMessageBodies);
            // failed or unmatched chats drop out, and duplicate ids keep the last match.
            searchMessageBodies(chats, this@ChatsController, account, needle, ciNeedle)
        }
    }

    /** Walks paginated timeline pages newest-first until the first eligible body match (null on none/error). */
    internal suspend fun searchOneChat(
        account: String,
        groupIdHex: String,
        needle: String,
        ciNeedle: String,
    ): MessageBodyMatch? {
        var beforeMessageIdHex: String? = null
        var pagesProbed = 0

        // At most 20 pages are probed per chat; a chat with no match in that range counts as no
        // match.
        while (pagesProbed < 20) {
            // runCatching also catches cancellation, so it is rethrown below; only other failures
            // end this chat's search with null.
            val page = runCatching {
                appState.marmotIo { searchOneChatPage(account, groupIdHex, needle, beforeMessageIdHex) }
            }.getOrElse { e ->
                if (e is CancellationException) throw e
                // Release builds log only the exception type, leaving out group ids and messages.
                if (BuildConfig.DEBUG) Log.e("DMChats", "message-body search failed group=${groupIdHex.take(8)}: ${e.message ?: e.javaClass.simpleName}", e) else Log.e("DMChats", "operation failed: ${e.javaClass.simpleName}")
                return null
            }
            pagesProbed += 1

            val card = ChatListMessageSearch.firstEligibleBodyMatch(
                page.messages.map(::SearchableMessageRecord),
                ciNeedle,
            )
            if (card != null) {
                // If no snippet can be built, the whole chat reports no match instead of searching
                // older pages.
                val snippet = ChatListMessageSearch.buildSnippet(card.plaintext, needle) ?: return null
                return MessageBodyMatch(
                    groupIdHex,
                    card.messageIdHex,
                    snippet,
                    card.timelineAt,
                )
            }

            // The empty check also keeps minWith below from throwing on an empty page.
            if (!page.hasMoreBefore || page.messages.isEmpty()) return null

            // Next page starts before this page's oldest message (timeline time, then id as tie-break).
            val oldest = page.messages.minWith(
                compareBy({ it.timelineAt }, { it.messageIdHex }),
            )
            beforeMessageIdHex = oldest.messageIdHex
        }

        return null
    }

    /** Archives or restores a chat; confirms with a toast when [notify] is set. */
    suspend fun setArchived(groupIdHex: String, archived: Boolean, notify: Boolean = true): Boolean {
        val account = accountRef ?: return false
        return try {
            appState.withGroupCommitLock(account, groupIdHex) {
                val record = appState.marmotIo { updateArchived(account, groupIdHex, archived) }
                appState.applyLocalGroupUpdate(record)
            }
            if (notify) appState.present(if (archived) R.string.toast_chat_archived else R.string.toast_chat_restored)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            appState.present(R.string.toast_couldnt_update_chat, AppText.Plain(e.message ?: e.javaClass.simpleName), true)
            false
        }
    }

    suspend fun leaveGroup(groupIdHex: String): Boolean {
        // Without an account, or for an unknown group, returns false with no toast.
        val currentAccountPubkeyHex = accountRef ?: return false
        val group = groupRecordsById[groupIdHex] ?: return false
        val activeAccountPubkeyHex = appState.activeAccount?.accountIdHex
        // Set by the self-demote step inside the commit lock, so a failure after handing over
        // admin gets its own toast.
        val demotedBeforeLeave = Ref.BooleanRef()

        try {
            val beforeMembers = appState.marmotIo {
                leaveGroupMembers(currentAccountPubkeyHex, groupIdHex)
            }
            // Counted before leaving; it picks both the dissolve check and whether a self-demote
            // must come first.
            val beforeMemberCount = beforeMembers.size
            val shouldDissolveAsSoleMember = GroupProjector.shouldDissolveAsSoleMember(
                beforeMembers,
                activeAccountPubkeyHex,
            )
            // A sole member dissolves the group, so the admin check is skipped; otherwise
            // canLeaveGroup must allow the leave.
            if (!shouldDissolveAsSoleMember &&
                !GroupProjector.canLeaveGroup(
                    group = group,
                    activeAccountPubkeyHex = activeAccountPubkeyHex,
                    memberCount = beforeMemberCount,
                )
            ) {
                appState.present(
                    R.string.toast_make_another_admin_before_leaving,
                    R.string.toast_group_needs_admin,
                )
                return false
            }

            // leaveGroupSteps picks the path: a sole member only deletes local state, an admin
            // that must self-demote does so first (ChatsControllerLeaveGroup), others just leave.
            val left = appState.withGroupCommitLock(currentAccountPubkeyHex, groupIdHex) {
                val outcome = leaveGroupSteps(
                    soleMember = shouldDissolveAsSoleMember,
                    account = currentAccountPubkeyHex,
                    groupIdHex = groupIdHex,
                    group = group,
                    activeAccountIdHex = activeAccountPubkeyHex ?: boundAccountIdHex().orEmpty(),
                    memberCount = beforeMemberCount,
                    demotedBeforeLeave = demotedBeforeLeave,
                )
                if (shouldDissolveAsSoleMember) {
                    // Only this path drops the row directly; the other paths hide it through
                    // removedGroupIds and recompute().
                    chatRowsByGroup.remove(chatRowKey(groupIdHex))
                }
                // A local delete that reports false did not remove the group.
                outcome != false
            }
            if (!left) {
                appState.present(
                    R.string.toast_couldnt_leave_chat,
                    AppText.Plain(AppText.Identifiers.WHITENOISE_BACKEND_BUSY),
                    isError = true,
                )
                return false
            }

            // With no active account the member cache and removed set stay untouched and the list
            // is not recomputed.
            if (activeAccountPubkeyHex != null) {
                memberCacheByGroup = memberCacheByGroup +
                        (groupIdHex to GroupProjector.membersWithoutActiveAccount(
                            members = beforeMembers,
                            activeAccountPubkeyHex = activeAccountPubkeyHex,
                        ))
                removedGroupIds = removedGroupIds + groupIdHex
                recompute()
            }

            appState.present(R.string.toast_left_chat)
            return true
        } catch (coroutineCancelled: CancellationException) {
            // Cancellation is rethrown before the catch-all so a cancelled coroutine stops here
            // instead of showing a "couldn't leave" toast.
            throw coroutineCancelled
        } catch (error: Throwable) {
            // Falls back to the exception class name when the message is null, so the toast always
            // has some reason text.
            val reason = error.message ?: error::class.java.simpleName
            if (demotedBeforeLeave.element) {
                appState.present(
                    R.string.toast_demoted_but_couldnt_leave,
                    AppText.Plain(reason),
                    isError = true,
                )
            } else {
                appState.present(
                    R.string.toast_couldnt_leave_chat,
                    AppText.Plain(reason),
                    isError = true,
                )
            }
            return false
        }
    }

    /**
     * Deletes the group locally and drops its chat row. If the backend call
     * fails, the row is put back and an error toast is shown.
     */
    suspend fun deleteGroupLocalFromChatList(
        groupIdHex: String,
        notify: Boolean = true,
    ): Boolean {
        val currentAccountPubkeyHex = accountRef ?: return false
        // Snapshot the row before we drop it so a backend failure can put it back.
        val restore = chatRowsByGroup[chatRowKey(groupIdHex)]
        // The row is dropped before the backend call, so the list updates at once.
        removeChatRow(groupIdHex)
        try {
            appState.deleteGroupLocalWithClientCleanup(currentAccountPubkeyHex, groupIdHex)
        } catch (coroutineCancelled: CancellationException) {
            throw coroutineCancelled
        } catch (failure: Throwable) {
            // Put the row back and report the failure.
            restore?.let { foldChatRow(it) }
            appState.present(
                R.string.toast_couldnt_delete_chat,
                AppText.Plain(failure.message ?: failure::class.java.simpleName),
                isError = true,
            )
            return false
        }
        // notify only silences the success toast; a failure is still reported.
        if (notify) {
            appState.present(R.string.toast_chat_deleted_local)
        }
        return true
    }

    suspend fun deleteGroupFromChatList(groupIdHex: String, leaveFirstHint: Boolean): Boolean {
        val account = accountRef ?: return false
        // Captured before removal so it can be folded back if leaving or wiping fails.
        val removedRow = chatRowsByGroup[chatRowKey(groupIdHex)]
        // The row is removed before any I/O so the list updates at once; every failure path below
        // restores the saved row.
        removeChatRow(groupIdHex)
        val accountIdHex = appState.activeAccount?.accountIdHex
        val liveMembers = try {
            appState.marmotIo { ChatsControllerLiveMembers(account, groupIdHex)(this) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // Without a member list, fall back to the caller's hint about whether to leave first.
        val shouldLeave = if (liveMembers != null) {
            liveMembers.any {
                GroupProjector.isActiveAccountMember(it, accountIdHex)
            }
        } else {
            leaveFirstHint
        }
        val soleNeedsDissolve = GroupProjector.shouldDissolveAsSoleMember(
            members = liveMembers,
            accountIdHex = accountIdHex,
        )
        // When shouldDissolveAsSoleMember is true, no leave is attempted before the local wipe.
        if (shouldLeave && !soleNeedsDissolve) {
            if (!leaveGroup(groupIdHex)) {
                removedRow?.let { foldChatRow(it) }
                return false
            }
        }
        val wipeOutcome = runCatching {
            appState.deleteGroupLocalWithClientCleanup(account, groupIdHex)
        }
        val wipeError = wipeOutcome.exceptionOrNull()
        if (wipeError != null) {
            // runCatching also traps coroutine cancellation, so it is rethrown here instead of
            // being reported as a delete failure.
            if (wipeError is CancellationException) throw wipeError
            removedRow?.let { foldChatRow(it) }
            appState.present(
                R.string.toast_couldnt_delete_chat,
                AppText.Plain(wipeError.message ?: wipeError::class.java.simpleName),
                isError = true,
            )
            return false
        }
        appState.present(R.string.toast_chat_deleted_local)
        return true
    }

    /**
     * If the active account is the sole admin of this group and the group has other members,
     * returns the members admin rights can be transferred to; null if not sole admin, if the
     * group should be dissolved instead, if there are no candidates, or if the member list
     * can't be loaded.
     */
    suspend fun soleAdminTransferCandidates(
        groupIdHex: String,
    ): List<AppGroupMemberRecordFfi>? {
        val account = accountRef ?: return null
        val group = groupRecordsById[groupIdHex] ?: return null
        val accountIdHex = appState.activeAccount?.accountIdHex
        val members = try {
            appState.marmotIo { soleAdminMembers(account, groupIdHex) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return null
        if (GroupProjector.shouldDissolveAsSoleMember(members, accountIdHex)) {
            return null
        }
        if (!GroupProjector.isSoleAdminWithOtherMembers(group, accountIdHex, members.size)) {
            return null
        }
        // An empty candidate list becomes null, so callers check one value.
        return members.filter { GroupProjector.canTransferAdminTo(group, it, accountIdHex) }
            .takeIf { it.isNotEmpty() }
    }

    suspend fun transferAdminThenDeleteFromChatList(
        groupIdHex: String,
        newAdmin: AppGroupMemberRecordFfi,
    ): Boolean {
        val account = accountRef ?: return false
        // A missing key and a null record both return false without a toast.
        val group = groupRecordsById[groupIdHex] ?: return false
        if (
            !GroupProjector.canTransferAdminTo(
                group = group,
                newAdmin = newAdmin,
                currentActorPubkeyHex = appState.activeAccount?.accountIdHex,
            )
        ) {
            appState.present(
                R.string.toast_couldnt_update_admin,
                R.string.toast_cant_transfer_admin,
                true,
            )
            return false
        }

        // The row is hidden before any network work so the list updates at once. The saved copy is
        // folded back in if the promote or step-down throws.
        val removedRow = chatRowsByGroup[chatRowKey(groupIdHex)]
        removeChatRow(groupIdHex)

        var grantedBeforeLeave = false
        val left = try {
            appState.withGroupCommitLock(account, groupIdHex) {
                val update = appState.marmotIo {
                    promoteAdminDetailed(account, groupIdHex, newAdmin.memberIdHex)
                }
                // This is set only after `promoteAdminDetailed` returns, so the error toast can tell
                // "nothing changed" apart from "granted, but still a member".
                grantedBeforeLeave = true
                appState.applyLocalGroupUpdate(update.details.group)
                // Once the promotion has succeeded, the step-down must finish even if the caller
                // is cancelled. Otherwise the account would keep its place in a group it has
                // already handed over.
                withContext(NonCancellable) {
                    // Stepping down is demote-then-leave; its demotion flag is not needed here.
                    ChatsControllerLeaveGroup(this@ChatsController, Ref.BooleanRef(), account, groupIdHex)(this)
                }
            }
            true
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            appState.present(
                when {
                    grantedBeforeLeave -> R.string.toast_granted_but_couldnt_step_down
                    else -> R.string.toast_couldnt_update_admin
                },
                AppText.Plain(e.message ?: e.javaClass.simpleName),
                true,
            )
            removedRow?.let { foldChatRow(it) }
            false
        }
        if (!left) return false

        // A failed local cleanup is swallowed and the deleted toast still shows. Cancellation is
        // the only exception that propagates.
        runCatching { appState.deleteGroupLocalWithClientCleanup(account, groupIdHex) }
            .onFailure { if (it is CancellationException) throw it }
        appState.present(R.string.toast_chat_deleted_local)
        return true
    }

    fun markGroupLeft(groupIdHex: String) {
        if (accountRef == null) return
        // Only groups that currently have a chat row get a tombstone. Unknown ids are ignored.
        val wasRow = chatRows.any { it.groupIdHex == groupIdHex }
        if (!wasRow) return
        val selfHex = appState.activeAccount?.accountIdHex
        val cachedMembers = memberCacheByGroup[groupIdHex]
        if (cachedMembers != null && selfHex != null) {
            memberCacheByGroup = memberCacheByGroup +
                (groupIdHex to GroupProjector.membersWithoutActiveAccount(cachedMembers, selfHex))
        }
        removedGroupIds = removedGroupIds + groupIdHex
        recompute()
    }

    suspend fun markAllRead(item: ChatListItem): Boolean {
        val account = accountRef ?: return false
        val lastId = item.projection?.lastMessage?.messageIdHex?.takeUnless { it.isBlank() } ?: return false
        val local = try {
            val row = appState.marmotIo {
                markAllReadRow(account, item, lastId)
            }
            row?.let(::applyChatListRow)
            appState.dismissConversationNotifications(account, item.group.groupIdHex)
            Result.success(true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        local.exceptionOrNull()?.let { err ->
            Log.w("DMChatsController", "markAllRead failed for group=${item.group.groupIdHex.take(8)}", err)
        }
        return local.getOrDefault(false)
    }

    internal fun requestGroupProfiles(group: AppGroupRecordFfi) {
        appState.requestProfiles(listOfNotNull(group.welcomerAccountIdHex) + group.admins)
    }

    internal fun requestChatRowProfiles(row: ChatListRowFfi) {
        row.lastMessage?.sender?.let { appState.requestProfile(it) }
    }

    private fun preWarmNotificationAvatars(item: ChatListItem) {
        val conversationAvatar = ProfileSanitizer.imageUrl(item.group.avatarUrl)
            ?: ProfileSanitizer.imageUrl(item.projection?.avatarUrl)
        AvatarImageLoader.preWarm(conversationAvatar)
        GroupProjector.avatarAccount(item.group, item.otherMemberAccount, item.memberCount)?.let {
            appState.preWarmProfileAvatar(it)
        }
        item.latest?.sender?.let { appState.preWarmProfileAvatar(it) }
    }

    fun setChatListVisible(visible: Boolean) {
        if (isCleared) return
        if (visible == chatListVisible) return
        chatListVisible = visible
        if (visible && (pendingRecompute || recomputeScheduled)) {
            recompute()
        }
    }

    /**
     * Coalesce bursts of recompute requests into a single recompute ~16ms later.
     */
    private fun scheduleRecompute() {
        if (isCleared) return
        if (recomputeScheduled) return
        recomputeScheduled = true
        recomputeScope.launch {
            try {
                delay(16)
            } finally {
                recomputeScheduled = false
            }
            recompute()
        }
    }

    fun onCleared() {
        if (isCleared) return
        isCleared = true
        bindEpoch += 1L
        val jobToCancel = synchronized(liveSubscriptionLock) {
            accountRef = null
            boundAccountRef = null
            bindJob.also { bindJob = null }
        }
        jobToCancel?.cancel()
        resetBackingState()
        items = emptyList()
        archivedItems = emptyList()
        isLoading = false
        error = null
        pendingRecompute = false
        recomputeScheduled = false
        recomputeScope.cancel()
    }

    private fun resetBackingState() {
        replaceChatRows(emptyList())
        groupRecordsById = emptyMap()
        memberCacheByGroup = emptyMap()
        removedGroupIds = emptySet()
        inFlightMemberFetches.clear()
        previewTokensByText = emptyMap()
        inFlightPreviewParses.clear()
        mediaPreviewFallbackByMessageId = emptyMap()
        inFlightMediaKindResolves.clear()
    }

    private fun isActiveBindEpoch(epoch: Long): Boolean {
        return !isCleared && bindEpoch == epoch && accountRef != null
    }

    private fun recompute() {
        if (isCleared) return
        val notificationAccountRef = accountRef
        val account = boundAccountIdHex()
        val all = currentProjectedItems(account)
        if (notificationAccountRef != null) {
            appState.updateAccountUnreadCount(notificationAccountRef, accountUnreadCount(all, account))
        }
        if (!chatListVisible) {
            pendingRecompute = true
            return
        }
        pendingRecompute = false
        val sorted = sortChatListItems(all)
        items = sorted.filter { !it.group.archived }
        archivedItems = sorted.filter { it.group.archived }
        // Warm notification avatar bytes before the user ever opens the notification.
        items.take(24).forEach(::preWarmNotificationAvatars)
        if (BuildConfig.DEBUG) Log.i("DMChats", "recompute visible=${items.size} archived=${archivedItems.size} total=${sorted.size}")
        schedulePendingMemberFetches()
        schedulePendingPreviewParses()
        schedulePendingMediaKindResolves()
    }

    private fun schedulePendingMemberFetches() {
        val ref = accountRef ?: return
        // Captured at schedule time so each launched fetch can tell whether a rebind or cache
        // reset happened while it waited or ran.
        val epoch = bindEpoch
        val cacheEpoch = memberCacheEpoch
        val pending =
            chatRows
                .asSequence()
                .map { it.groupIdHex }
                .filter { it !in memberCacheByGroup }
                .filter { it !in inFlightMemberFetches }
                .toList()
        if (pending.isEmpty()) return
        // Marked before launching, so a schedule call made while these fetches run skips the same
        // groups instead of fetching them twice.
        inFlightMemberFetches.addAll(pending)
        pending.forEach { groupIdHex ->
            recomputeScope.launch {
                try {
                    memberFetchGate.withPermit {
                        if (!isActiveBindEpoch(epoch)) return@withPermit
                        val members =
                            appState.marmotIo {
                                groupMembersForFetch(ref, groupIdHex)
                            }
                        // Both checks are repeated after the suspending fetch. A rebind or a
                        // member cache reset while it ran makes these members stale, so they are
                        // dropped and not cached.
                        if (!isActiveBindEpoch(epoch) || cacheEpoch != memberCacheEpoch) return@withPermit
                        // Request profiles for every member, regardless of current-user
                        // membership, so the UI can resolve display names. Blank ids are
                        // skipped.
                        members
                            .map { it.memberIdHex }
                            .filter { it.isNotBlank() }
                            .forEach(appState::requestProfile)
                        memberCacheByGroup = memberCacheByGroup + (groupIdHex to members)
                        // Mark the group as removed when no member entry matches the active
                        // account.
                        val currentAccountHex = appState.activeAccount?.accountIdHex
                        // With no active account, a group is never marked removed.
                        if (currentAccountHex != null &&
                            members.none { GroupProjector.isActiveAccountMember(it, currentAccountHex) }
                        ) {
                            removedGroupIds = removedGroupIds + groupIdHex
                        }
                        scheduleRecompute()
                    }
                } catch (e: CancellationException) {
                    // Rethrown so the Throwable catch below does not swallow coroutine
                    // cancellation.
                    throw e
                } catch (ignored: Throwable) {
                    // Swallow fetch errors so they do not propagate to the caller scope.
                } finally {
                    // A fetch from an older bind epoch leaves the in-flight set untouched, so it
                    // cannot clear a mark that belongs to the current bind.
                    if (isActiveBindEpoch(epoch)) {
                        inFlightMemberFetches.remove(groupIdHex)
                        // The member cache was reset while this fetch ran and holds no entry
                        // for the group, so schedule a recompute.
                        if (cacheEpoch != memberCacheEpoch && groupIdHex !in memberCacheByGroup) {
                            scheduleRecompute()
                        }
                    }
                }
            }
        }
    }

    private fun schedulePendingPreviewParses() {
        if (accountRef == null) return
        val epoch = bindEpoch
        val rows = chatRows
        // Prune the text keyed cache to the preview sources of the current rows so it cannot
        // grow without bound across rebinds. Rows with no preview source are skipped.
        val liveTexts = rows.mapNotNull { chatRowPreviewMarkdownSource(it) }.toSet()
        // The map is only rebuilt when at least one key is stale, so an unchanged cache is not
        // copied.
        if (previewTokensByText.keys.any { it !in liveTexts }) {
            previewTokensByText = previewTokensByText.filterKeys { it in liveTexts }
        }
        // Rows sharing the same preview text yield one entry here, so each distinct text is parsed
        // once.
        val pending =
            liveTexts
                .filter { it !in previewTokensByText }
                .filter { it !in inFlightPreviewParses }
        if (pending.isEmpty()) return
        inFlightPreviewParses.addAll(pending)
        pending.forEach { previewText ->
            recomputeScope.launch {
                try {
                    val tokens =
                        previewParseGate.withPermit {
                            if (!isActiveBindEpoch(epoch)) return@withPermit null
                            parseMarkdownOrEmpty(appState, previewText)
                        } ?: return@launch
                    if (!isActiveBindEpoch(epoch)) return@launch
                    previewTokensByText = previewTokensByText + (previewText to tokens)
                    scheduleRecompute()
                } finally {
                    if (isActiveBindEpoch(epoch)) {
                        inFlightPreviewParses.remove(previewText)
                    }
                }
            }
        }
    }

    /**
     * Prunes cached fallbacks to rows that still need a resolve, then starts one load per id that
     * is neither cached nor in flight. The gate bounds how many loads run at once.
     */
    private fun schedulePendingMediaKindResolves() {
        val account = accountRef ?: return
        // Captured so a task started under an older bind drops its result.
        val epoch = bindEpoch
        val activeRowIds = chatRows.mapNotNull { chatRowNeedsMediaKindResolve(it) }.toSet()
        // Only rebuild the map when it holds a stale key.
        if (mediaPreviewFallbackByMessageId.keys.any { it !in activeRowIds }) {
            mediaPreviewFallbackByMessageId = mediaPreviewFallbackByMessageId.filterKeys { it in activeRowIds }
        }

        val pending = chatRows.filter { row ->
            val id = chatRowNeedsMediaKindResolve(row) ?: return@filter false
            !mediaPreviewFallbackByMessageId.containsKey(id) && id !in inFlightMediaKindResolves
        }
        if (pending.isEmpty()) return

        for (row in pending) {
            val data = row
            val id = chatRowNeedsMediaKindResolve(data) ?: continue
            // Marked before launch so a repeat call made before the task runs skips this id.
            inFlightMediaKindResolves.add(id)
            val groupIdHex = data.groupIdHex
            recomputeScope.launch {
                try {
                    // The permit only covers loading the page; the result is processed after release.
                    val page = mediaKindResolveGate.withPermit {
                        // The bind may have changed while this task waited for the permit.
                        if (!isActiveBindEpoch(epoch)) {
                            null
                        } else {
                            try {
                                appState.marmotIo {
                                    timelinePageForMedia(
                                        account = account,
                                        groupIdHex = groupIdHex,
                                    )
                                }
                            } catch (e: Throwable) {
                                rethrowIfCancellation(e)
                                null
                            }
                        }
                    }
                    if (!isActiveBindEpoch(epoch)) return@launch
                    // The page is used only when its first message is still this id.
                    val msg = page?.messages?.firstOrNull()?.takeIf { it.messageIdHex == id } ?: return@launch
                    val app = TimelineProjector.toAppMessageRecord(msg)
                    val fb = MessageProjector.mediaPreviewFallback(app) ?: return@launch
                    if (!isActiveBindEpoch(epoch)) return@launch
                    mediaPreviewFallbackByMessageId = mediaPreviewFallbackByMessageId + (id to fb)
                    scheduleRecompute()
                } finally {
                    // Clearing the id lets a later call retry it when no fallback was stored. A
                    // task from an older bind leaves the set alone.
                    if (isActiveBindEpoch(epoch)) {
                        inFlightMediaKindResolves.remove(id)
                    }
                }
            }
        }
    }
}
