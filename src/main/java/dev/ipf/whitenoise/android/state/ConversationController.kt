package dev.ipf.whitenoise.android.state

import android.util.Log
import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import dev.ipf.marmotkit.AgentStreamSubscription
import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.AppGroupMlsStateFfi
import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.AppMessageRecordFfi
import dev.ipf.marmotkit.ChatListMessagePreviewFfi
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.GroupDetailsFfi
import dev.ipf.marmotkit.GroupPushDebugInfoFfi
import dev.ipf.marmotkit.GroupStateSubscription
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MediaRecordFfi
import dev.ipf.marmotkit.SelfMembershipFfi
import dev.ipf.marmotkit.TimelineMessageChangeFfi
import dev.ipf.marmotkit.TimelineMessageRecordFfi
import dev.ipf.marmotkit.TimelineMessagesSubscription
import dev.ipf.marmotkit.TimelinePageFfi
import dev.ipf.marmotkit.TimelineProjectionUpdateFfi
import dev.ipf.marmotkit.TimelineReactionSummaryFfi
import dev.ipf.marmotkit.TimelineReplyPreviewFfi
import dev.ipf.marmotkit.TimelineSubscriptionUpdateFfi
import dev.ipf.whitenoise.android.BuildConfig
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.EditState
import dev.ipf.whitenoise.android.core.EditVersion
import dev.ipf.whitenoise.android.core.GroupProjector
import dev.ipf.whitenoise.android.core.LeaveAction
import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.core.MessageTextCopy
import dev.ipf.whitenoise.android.core.ReactionTally
import dev.ipf.whitenoise.android.core.ReplyMediaKind
import dev.ipf.whitenoise.android.core.TimelineProjector
import dev.ipf.whitenoise.android.core.replyMediaKind
import dev.ipf.whitenoise.android.core.toMediaPreviewFallback
import dev.ipf.whitenoise.android.media.MediaPipeline
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Keeps one conversation's state (timeline, members, composer, local sends) and runs its live
// subscriptions. The conversation screen creates one per opened chat and attaches it to the app
// state; it belongs to the account that was active at creation (a switch opens a new one).
class ConversationController(
    internal val appState: WhiteNoiseAppState,
    group: AppGroupRecordFfi,
) {
    /** The group record, kept current by the group-state subscription and local mutations. */
    var group: AppGroupRecordFfi by mutableStateOf(group)
        private set

    // Account ref (label) the conversation runs under.
    private val accountRef: String? = appState.activeAccountRef

    /** Account id hex of the conversation's account; null when no account was active. */
    val conversationAccountIdHex: String? = appState.activeAccount?.accountIdHex

    var members: List<AppGroupMemberRecordFfi> by mutableStateOf(emptyList())
        private set
    var membersLoaded: Boolean by mutableStateOf(false)
        private set

    // MARK: - Timeline state

    /** Core timeline records keyed by lowercase message id, in the order the core delivered them. */
    internal var timelineRecords: Map<String, TimelineMessageRecordFfi> by mutableStateOf(emptyMap())
        private set

    /** The same records in timeline order. */
    internal var timelineMessages: List<TimelineMessageRecordFfi> by mutableStateOf(emptyList())
        private set

    /** Rows on screen, oldest first: core records plus this device's pending and failed sends. */
    var timeline: List<TimelineMessage> by mutableStateOf(emptyList())
        private set
    var hasMoreBefore: Boolean by mutableStateOf(false)
        private set
    var isLoadingOlder: Boolean by mutableStateOf(false)
        private set

    /** Why the timeline could not be loaded; null while it loads or once it did. */
    var loadError: String? by mutableStateOf(null)
        private set

    /** Lowercase ids of deleted messages (deleted by the core, or by this device just now). */
    var deletedMessageIds: Set<String> by mutableStateOf(emptySet())
        private set

    /** Edit history per edited message id. */
    var editsByTarget: Map<String, EditState> by mutableStateOf(emptyMap())
        private set

    /** Media attachments per message id. */
    var mediaReferences: Map<String, List<MediaAttachmentReferenceFfi>> by mutableStateOf(emptyMap())
        private set

    /** Reaction chips per message id: most reacted first, then own reactions, then by emoji. */
    var reactions: Map<String, List<ReactionTally>> by mutableStateOf(emptyMap())
        private set

    /** Text streamed so far per agent stream id. */
    var agentStreamTexts: Map<String, String> by mutableStateOf(emptyMap())
        private set

    // Ids hidden with "delete for me" on this device, kept per account and group (the core has no hide call).
    private val hiddenKey = "$accountRef/${group.groupIdHex}"
    private var hiddenMessageIds: Set<String> = appState.hiddenMessagePrefs.getStringSet(hiddenKey, null).orEmpty()

    // Ids this device deleted for everyone, until the core projects the deletion.
    private var locallyDeletedIds: Set<String> = emptySet()

    // Sends that exist only on this device until the core's timeline shows them.
    private var pendingSends: List<PendingSend> = emptyList()

    // Attachments of media sends that have not succeeded yet, by local message id.
    private var retainedUploads: Map<String, RetainedMediaUpload> by mutableStateOf(emptyMap())

    // Last message marked read, so the same mark is not sent twice.
    private var lastMarkedReadId: String? = null

    // MARK: - Composer state

    // Backing states: the setters below are the public way to change them (their JVM names
    // would clash with property setters).
    private var replyingToState: AppMessageRecordFfi? by mutableStateOf(null)
    private var editingMessageIdState: String? by mutableStateOf(null)

    /** The message the composer replies to, if any. */
    val replyingTo: AppMessageRecordFfi? get() = replyingToState

    /** The message the composer edits, if any. */
    val editingMessageId: String? get() = editingMessageIdState

    /** The last failed mutation's reason, shown by the composer until cleared. */
    var composerError: String? by mutableStateOf(null)
        private set

    // Failed mutations per account, cleared once a later mutation of that account commits.
    private var mutationFailures: Map<String, String> = emptyMap()

    // MARK: - Subscriptions and lifecycle

    /** Scope of the running conversation subscriptions; set by runConversationScope. */
    internal var conversationScope: CoroutineScope? = null

    /** Agent streams being watched, so each is watched once. */
    internal val activeStreamIds: MutableSet<String> = mutableSetOf()

    // The live timeline subscription, used to page older messages.
    private var timelineSubscription: TimelineMessagesSubscription? = null
    private var isCleared = false

    /** A send made on this device, shown until the core's timeline has it. */
    private data class PendingSend(
        val localId: String,
        val text: String,
        val replyTarget: String?,
        val status: MessageStatus,
        val recordedAt: ULong,
        val sentMessageIds: List<String> = emptyList(),
    )

    // MARK: - Identity

    /** The conversation's account ref; throws when no account was active. */
    internal fun requireUnlockedAccount(): String = accountRef ?: error("no active account")

    fun isSelfAdmin(): Boolean {
        val me = conversationAccountIdHex ?: return false
        return group.admins.any { it.equals(me, ignoreCase = true) }
    }

    fun isMessageMine(record: AppMessageRecordFfi): Boolean {
        val me = conversationAccountIdHex ?: return false
        return record.sender.equals(me, ignoreCase = true)
    }

    /** Sending needs an account, a confirmed group and membership of it. */
    val canSendMessages: Boolean
        get() = accountRef != null && !group.pendingConfirmation && group.selfMembership == SelfMembershipFfi.MEMBER

    /** Which leave flow applies; loads the live members when none are loaded yet. */
    suspend fun leaveAction(): LeaveAction {
        val account = accountRef
        if (!membersLoaded && account != null) refreshMembers(account)
        val me = conversationAccountIdHex
        return when {
            GroupProjector.shouldDissolveAsSoleMember(members.takeIf { membersLoaded }, me) ->
                LeaveAction.SoleMemberDeletesGroup
            GroupProjector.isSoleAdminWithOtherMembers(group, me, members.size) ->
                LeaveAction.SoleAdminMustTransfer
            else -> LeaveAction.Standard
        }
    }

    // MARK: - Running the conversation

    /**
     * Runs the conversation while the screen shows it: initialises its read state, loads the
     * members, then keeps the timeline, group state and agent streams live until cancelled.
     */
    suspend fun runConversation() {
        val account = accountRef ?: return
        try {
            val row = appState.marmotIo { initializeReadStateOf(account, this@ConversationController) }
            appState.chatsController?.applyChatListRow(row)
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            logFailure("initialize read state", e)
        }
        refreshMembers(account)
        runConversationScope(account)
    }

    /**
     * Opens the timeline and group-state subscriptions, publishes their snapshots and streams
     * their updates until one ends, then retries with a growing delay until cancelled.
     */
    internal suspend fun runConversationSubscriptionLoop(account: String) {
        var retryDelayMs = LIVE_SUBSCRIPTION_INITIAL_RETRY_DELAY_MS
        while (currentCoroutineContext().isActive && !isCleared && account == accountRef) {
            val connected = Ref.BooleanRef()
            var timelineStream: TimelineMessagesSubscription? = null
            var groupStream: GroupStateSubscription? = null
            try {
                val openedTimeline = appState.marmotIo { openTimelineSubscription(account, this@ConversationController) }
                timelineStream = openedTimeline
                timelineSubscription = openedTimeline
                val openedGroup = appState.marmotIo { openGroupStateSubscription(account, this@ConversationController) }
                groupStream = openedGroup
                val timelineRef = Ref.ObjectRef<TimelineMessagesSubscription>().apply { element = openedTimeline }
                // A subscription without a page yet falls back to one direct page fetch.
                val page =
                    withContext(Dispatchers.IO) { snapshotTimeline(timelineRef) }
                        ?: appState.marmotIo { fetchCurrentTimelinePage(account, this@ConversationController) }
                applyTimelinePage(page, replace = true)
                applyGroupRecord(withContext(Dispatchers.IO) { snapshotGroupState(openedGroup) })
                loadError = null
                val snapshotStreamIds = page.messages.mapNotNull { agentStreamIdOf(it.agentTextStreamJson) }.distinct()
                coroutineScope {
                    runConversationSubscriptionGroup(
                        snapshotStreamIds,
                        connected,
                        this@ConversationController,
                        account,
                        timelineRef,
                        openedGroup,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logFailure("conversation subscription", e)
                // Only shown while nothing is on screen; the loop retries.
                if (timelineRecords.isEmpty()) loadError = e.message ?: e.javaClass.simpleName
            } finally {
                withContext(NonCancellable + Dispatchers.IO) {
                    timelineStream?.let { CloseTimelineSubscription(it)() }
                    CloseGroupSubscription(groupStream)()
                }
                if (timelineSubscription === timelineStream) timelineSubscription = null
            }
            if (!currentCoroutineContext().isActive || isCleared) break
            retryDelayMs = liveSubscriptionRetryDelayMillisAfterAttempt(retryDelayMs, connected.element)
            delay(retryDelayMs)
            retryDelayMs = nextLiveSubscriptionRetryDelayMillis(retryDelayMs)
        }
    }

    /** Pumps the timeline subscription through a channel and applies each update in order. */
    internal suspend fun runTimelineSubscriptionPipeline(
        scope: CoroutineScope,
        account: String,
        timelineStream: TimelineMessagesSubscription,
    ) {
        val timelineUpdates = Channel<TimelineSubscriptionUpdateFfi>(Channel.UNLIMITED)
        val pump = scope.launch { pumpTimelineUpdates(timelineUpdates, timelineStream) }
        try {
            while (true) {
                // Null once the pump closed the channel: the stream ended.
                val update = timelineUpdates.receiveTimelineUpdateOrNull() ?: break
                if (isCleared || account != accountRef) break
                applyTimelineUpdate(update)
            }
        } finally {
            pump.cancel()
        }
    }

    /** Applies each group record the group-state subscription delivers. */
    internal suspend fun runGroupStateSubscriptionLoop(groupStream: GroupStateSubscription) {
        while (currentCoroutineContext().isActive) {
            val record = withContext(Dispatchers.IO) { groupStream.nextGroupState() }
            applyGroupRecord(record)
        }
    }

    /**
     * Sweeps expired disappearing messages while the conversation is open, for groups that have
     * a retention set.
     */
    internal suspend fun runForegroundDisappearingMessageSweep(account: String) {
        while (currentCoroutineContext().isActive && !isCleared) {
            try {
                sweepExpiredMessages(account)
            } catch (e: Throwable) {
                rethrowIfCancellation(e)
                logFailure("disappearing message sweep", e)
            }
            delay(DisappearingMessageSweep.SWEEP_INTERVAL_MS)
        }
    }

    private suspend fun sweepExpiredMessages(account: String) {
        val retentionSecs = group.disappearingMessageSecs
        val now = nowSeconds()
        if (retentionSecs == 0uL || retentionSecs >= now) return
        val groupIdHex = group.groupIdHex
        val cutoff = now - retentionSecs
        // Nothing to do unless at least one message is older than the retention.
        val expired = appState.marmotIo { DisappearingPageQuery(account, groupIdHex, cutoff, null)(this) }
        if (expired.messages.isEmpty()) return
        // The media list is read before the prune, while the expired media records still exist.
        val mediaBefore = appState.marmotIo { sweepExpiredMediaBeforePrune(account, groupIdHex, this) }
        val result = appState.marmotIo { sweepSecureDelete(account, this@ConversationController) }
        val prunedCiphertexts = result.mediaCiphertextSha256.toSet()
        val prunedMediaMessages =
            mediaBefore.filter { it.reference.ciphertextSha256 in prunedCiphertexts }.mapTo(HashSet()) { it.messageIdHex.lowercase() }
        // Group system rows do not expire; the core's removals also arrive through the timeline
        // subscription, this only drops the rows at once.
        timelineRecords =
            timelineRecords.filter { (id, record) ->
                record.groupSystem != null || (record.timelineAt >= cutoff && id !in prunedMediaMessages)
            }
        rebuildTimeline()
        // The chat row's preview may have pointed at a pruned message.
        appState.marmotIo { sweepExpiredRows(account, this) }
            .firstOrNull { it.groupIdHex.equals(groupIdHex, ignoreCase = true) }
            ?.let { appState.chatsController?.foldChatRow(it) }
    }

    /** Watches one agent text stream until it finishes, keeping its text in [agentStreamTexts]. */
    internal suspend fun watchAgentTextStream(account: String, streamId: String) {
        val subscription = Ref.ObjectRef<AgentStreamSubscription>()
        try {
            subscription.element = appState.marmotIo { AgentTextStreamOpener(account, this@ConversationController, streamId)(this) }
            val nextUpdate = AgentTextStreamUpdate(subscription.element)
            while (currentCoroutineContext().isActive) {
                val update = withContext(Dispatchers.IO) { nextUpdate(this) }
                // Each update carries the whole text streamed so far.
                agentStreamTexts = agentStreamTexts + (streamId to update.text)
                if (update.finished) break
            }
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            logFailure("agent stream", e)
        } finally {
            withContext(NonCancellable + Dispatchers.IO) { AgentTextStreamClose(subscription)(this) }
            activeStreamIds.remove(streamId)
        }
    }

    /** Stops everything the conversation runs; called when the screen leaves it. */
    fun onCleared() {
        if (isCleared) return
        isCleared = true
        conversationScope?.cancel()
        conversationScope = null
        timelineSubscription = null
        activeStreamIds.clear()
    }

    // MARK: - Timeline

    /** Pages one older page through the live timeline subscription. */
    suspend fun loadOlder() {
        if (isLoadingOlder || !hasMoreBefore) return
        val subscription = timelineSubscription ?: return
        isLoadingOlder = true
        try {
            val page = withContext(Dispatchers.IO) { paginateOlderPage(subscription) }
            // The older page goes first, so same-second messages keep the core's order.
            timelineRecords = page.messages.associateBy { it.messageIdHex.lowercase() } + timelineRecords
            hasMoreBefore = page.hasMoreBefore
            rebuildTimeline()
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            logFailure("load older", e)
        } finally {
            isLoadingOlder = false
        }
    }

    /**
     * Pages older messages until the timeline holds row [index]; false when the history ends
     * first, a page adds nothing or the account changed.
     */
    internal suspend fun loadUntilMessageAvailable(account: String, index: Int): Boolean {
        while (timeline.size <= index) {
            if (account != accountRef || !hasMoreBefore) return false
            val before = timelineRecords.size
            loadOlder()
            if (timelineRecords.size == before) return false
        }
        return true
    }

    /** Marks the conversation read up to [messageId] and folds the returned row into the chat list. */
    suspend fun markReadUpTo(messageId: String) {
        val account = accountRef ?: return
        val trimmed = messageId.trim()
        if (trimmed.isEmpty() || trimmed.startsWith(LOCAL_MESSAGE_ID_PREFIX) || trimmed == lastMarkedReadId) return
        try {
            val row = appState.marmotIo {
                dev.ipf.whitenoise.android.state.markReadUpTo(this, account, this@ConversationController, trimmed)
            }
            lastMarkedReadId = trimmed
            row?.let { appState.chatsController?.applyChatListRow(it) }
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            logFailure("mark read", e)
        }
    }

    /** The text a message shows: its latest edit, else its body. */
    fun displayedText(record: AppMessageRecordFfi): String =
        editsByTarget[record.messageIdHex]?.latestText ?: record.plaintext

    /** What a reply row quotes, from the core's projection or, for a local send, its target row. */
    fun replyPreview(item: TimelineMessage, copy: MessageTextCopy): ReplyPreview? {
        item.projected?.let { projected ->
            return projected.replyPreview?.let { replyPreviewOf(it, copy) }
        }
        val target = pendingSends.firstOrNull { it.localId == item.id }?.replyTarget ?: return null
        val record = timelineRecords[target.lowercase()] ?: return null
        return ReplyPreview(
            messageIdHex = record.messageIdHex,
            sender = record.sender,
            body = TimelineProjector.displayBody(record, copy),
            mediaKind = record.media.firstOrNull()?.replyMediaKind() ?: ReplyMediaKind.None,
        )
    }

    private fun replyPreviewOf(preview: TimelineReplyPreviewFfi, copy: MessageTextCopy): ReplyPreview {
        val firstMedia = preview.media.firstOrNull()
        val body =
            when {
                preview.deleted -> copy.deletedBody
                preview.plaintext.isNotBlank() -> preview.plaintext
                else -> firstMedia?.toMediaPreviewFallback()?.text(copy) ?: preview.plaintext
            }
        return ReplyPreview(
            messageIdHex = preview.messageIdHex,
            sender = preview.sender,
            body = body,
            mediaKind = firstMedia?.replyMediaKind() ?: ReplyMediaKind.None,
        )
    }

    /** Attachments of a local media send that has not succeeded yet. */
    fun pendingAttachmentsList(messageIdHex: String): List<PendingAttachment> =
        retainedUploads[messageIdHex]?.attachments.orEmpty()

    /** The reactors sheet of a message: own reactions first, then by sender, emoji and time. */
    fun reactionParticipantsFor(messageIdHex: String): List<ReactionParticipant> {
        val record = timelineRecords[messageIdHex.lowercase()] ?: return emptyList()
        val order =
            ReactedAtThenComparator(EmojiThenComparator(SenderThenComparator(MineFirstComparator(conversationAccountIdHex.orEmpty()))))
        return record.reactions.userReactions
            .map { ReactionParticipant(it.sender, it.emoji, it.reactedAt) }
            .sortedWith(order)
    }

    /** True when the conversation's account reacted to a message with [emoji]. */
    internal fun userHasReaction(reactions: TimelineReactionSummaryFfi, emoji: String): Boolean {
        val me = conversationAccountIdHex ?: return false
        return reactions.userReactions.any { it.emoji == emoji && it.sender.equals(me, ignoreCase = true) }
    }

    // MARK: - Composer and sending

    fun setReplyingTo(record: AppMessageRecordFfi?) {
        replyingToState = record
        if (record != null) editingMessageIdState = null
    }

    fun setEditingMessageId(messageIdHex: String?) {
        editingMessageIdState = messageIdHex
    }

    /**
     * Sends the composer text: an edit while editing, a reply while replying, else plain text.
     * [onAccepted] runs once the text is taken (the composer clears); the row shows as sending
     * until the core's timeline has it, or as failed with retry.
     */
    suspend fun send(text: String, onAccepted: () -> Unit) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        val account = accountRef ?: run {
            appState.present(R.string.toast_send_not_ready)
            return
        }
        editingMessageId?.let { target ->
            sendEdit(account, target, trimmed, onAccepted)
            return
        }
        val replyTarget = replyingTo?.messageIdHex
        val localId = LOCAL_MESSAGE_ID_PREFIX + UUID.randomUUID()
        val now = nowSeconds()
        pendingSends = pendingSends + PendingSend(localId, trimmed, replyTarget, MessageStatus.Sending, now)
        rebuildTimeline()
        onAccepted()
        setReplyingTo(null)
        // The chat list shows the message as the last one at once; undone when the send fails.
        val previousRow =
            appState.chatsController?.applyOptimisticSentPreview(
                group.groupIdHex,
                ChatListMessagePreviewFfi(localId, conversationAccountIdHex.orEmpty(), null, trimmed, emptyDocument(), MessageProjector.CHAT_KIND, now, false),
            )
        try {
            val summary =
                appState.guardedAction {
                    if (replyTarget != null) {
                        appState.marmotIo { replyToMessageSummary(account, this@ConversationController, replyTarget, trimmed) }
                    } else {
                        appState.marmotIo { sendTextSummary(account, this@ConversationController, trimmed) }
                    }
                }
            markSent(localId, summary.messageIds)
            clearPersistedMutationFailure(account)
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            setPendingStatus(localId, MessageStatus.Failed)
            appState.chatsController?.rollbackOptimisticSentPreview(group.groupIdHex, localId, previousRow)
            failMutation(e, account, R.string.toast_send_failed)
        }
    }

    private suspend fun sendEdit(account: String, target: String, trimmed: String, onAccepted: () -> Unit) {
        onAccepted()
        setEditingMessageId(null)
        try {
            appState.guardedAction {
                appState.marmotIo { editMessage(account, group.groupIdHex, target, trimmed) }
            }
            clearPersistedMutationFailure(account)
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            failMutation(e, account, R.string.toast_couldnt_edit_message)
        }
    }

    /** Sends picked attachments with an optional caption; failed uploads keep them for retry. */
    suspend fun sendAttachments(attachments: List<PendingAttachment>, caption: String?) {
        if (attachments.isEmpty()) return
        val account = accountRef ?: run {
            appState.present(R.string.toast_send_not_ready)
            return
        }
        val retained = RetainedMediaUpload(attachments, caption?.trim()?.takeIf { it.isNotEmpty() })
        val localId = LOCAL_MESSAGE_ID_PREFIX + UUID.randomUUID()
        retainedUploads = retainedUploads + (localId to retained)
        pendingSends = pendingSends + PendingSend(localId, retained.caption.orEmpty(), null, MessageStatus.Sending, nowSeconds())
        rebuildTimeline()
        runMediaUpload(localId, account, retained)
    }

    // Uploads the retained attachments, caches their bytes under the returned references, then
    // sends the message that references them.
    private suspend fun runMediaUpload(localId: String, account: String, retained: RetainedMediaUpload) {
        setPendingStatus(localId, MessageStatus.Sending)
        // Taken before the upload, so bytes of an account wiped meanwhile are never published.
        val publicationToken = appState.diskMediaCache.publicationToken()
        try {
            val summary =
                appState.guardedAction {
                    val references = appState.marmotIo { uploadReferences(this, account, this@ConversationController, retained) }
                    coroutineScope {
                        references.zip(retained.attachments).forEach { (reference, attachment) ->
                            if (attachment.mediaType.startsWith("image/", ignoreCase = true)) {
                                cacheUploadedMedia(reference.plaintextSha256, attachment.plaintextBytes, publicationToken, reference.ciphertextSha256)
                                cacheHandedOffThumbnail(attachment.plaintextBytes, account, reference.plaintextSha256)
                            } else {
                                persistHandedOffMedia(this@ConversationController, reference.plaintextSha256, attachment.plaintextBytes, publicationToken, reference.ciphertextSha256)
                            }
                        }
                    }
                    appState.marmotIo { sendMediaSummary(this, account, this@ConversationController, references, retained) }
                }
            retainedUploads = retainedUploads - localId
            markSent(localId, summary.messageIds)
            clearPersistedMutationFailure(account)
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            setPendingStatus(localId, MessageStatus.Failed)
            failMutation(e, account, R.string.toast_send_failed)
        }
    }

    /** Retries a failed send: media sends upload again, text sends resend as text or reply. */
    suspend fun retryFailedSend(message: TimelineMessage) {
        val pending = pendingSends.firstOrNull { it.localId == message.id && it.status == MessageStatus.Failed } ?: return
        if (pending.localId in retainedUploads) {
            retryUpload(message)
            return
        }
        val account = accountRef ?: return
        setPendingStatus(pending.localId, MessageStatus.Sending)
        try {
            val summary = appState.guardedAction { retryFailedSendSummary(this, account, pending.replyTarget, pending.text) }
            markSent(pending.localId, summary.messageIds)
            clearPersistedMutationFailure(account)
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            setPendingStatus(pending.localId, MessageStatus.Failed)
            failMutation(e, account, R.string.toast_send_failed)
        }
    }

    /** Same job as [retryFailedSend], under the name the message menu uses. */
    suspend fun retryMessage(item: TimelineMessage) = retryFailedSend(item)

    /** Uploads a failed media send again; once its attachments are gone they must be re-attached. */
    suspend fun retryUpload(item: TimelineMessage) {
        val account = accountRef ?: return
        val retained = retainedUploads[item.id] ?: run {
            appState.present(R.string.toast_reattach_to_retry_media)
            return
        }
        runMediaUpload(item.id, account, retained)
    }

    /** Drops a failed send from the timeline. */
    fun discardFailedSend(item: TimelineMessage) {
        pendingSends = pendingSends.filterNot { it.localId == item.id }
        retainedUploads = retainedUploads - item.id
        rebuildTimeline()
    }

    /** Forgets the attachments kept for retries (the screen removed their temporary files). */
    fun clearRetainedUploads() {
        retainedUploads = emptyMap()
    }

    /** Whether a media upload of [account] may still publish into the caches. */
    internal fun mediaUploadSessionStillCurrent(account: String): Boolean = !isCleared && account == accountRef

    /** Decodes a small thumbnail of uploaded image bytes off the main thread; null when not an image. */
    internal suspend fun decodeMediaThumbnailOffMain(bytes: ByteArray): ImageBitmap? =
        withContext(Dispatchers.Default) {
            MediaPipeline.decodeSampledBitmap(bytes, THUMBNAIL_MAX_DIMENSION)?.asImageBitmap()
        }

    internal fun clearComposerError() {
        composerError = null
    }

    internal fun clearPersistedMutationFailure(account: String) {
        mutationFailures = mutationFailures - account
    }

    /** Records a failed mutation for the composer and tells the user. */
    internal fun failMutation(
        error: Throwable,
        account: String,
        @StringRes messageRes: Int = R.string.toast_reaction_failed,
    ) {
        val reason = error.message ?: error.javaClass.simpleName
        composerError = reason
        mutationFailures = mutationFailures + (account to reason)
        logFailure("mutation", error)
        appState.present(messageRes, AppText.Plain(reason), isError = true)
    }

    // MARK: - Message actions

    /**
     * Deletes a message for everyone. [confirmed] is a single, confirmed delete whose failure is
     * reported here; batch deletes pass false and report once for the whole batch.
     */
    suspend fun deleteMessage(record: AppMessageRecordFfi, confirmed: Boolean = true): Boolean {
        val account = accountRef ?: return false
        return try {
            appState.guardedAction {
                appState.marmotIo { DeleteMessageCall(account, this@ConversationController, record.messageIdHex)(this) }
            }
            locallyDeletedIds = locallyDeletedIds + record.messageIdHex.lowercase()
            rebuildTimeline()
            true
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            logFailure("delete message", e)
            if (confirmed) {
                appState.present(R.string.toast_couldnt_delete_message, AppText.Plain(e.message ?: e.javaClass.simpleName), isError = true)
            }
            false
        }
    }

    /** Hides a message on this device only. */
    fun hideMessageForMe(messageIdHex: String) {
        hiddenMessageIds = hiddenMessageIds + messageIdHex.lowercase()
        appState.hiddenMessagePrefs.edit().putStringSet(hiddenKey, hiddenMessageIds).apply()
        pendingSends = pendingSends.filterNot { it.localId == messageIdHex }
        rebuildTimeline()
    }

    /** Toggles [emoji] on [record] (the reaction bar's form of [toggleReaction]). */
    suspend fun toggleReaction(emoji: String, record: AppMessageRecordFfi) {
        toggleReaction(record.messageIdHex, emoji)
    }

    // MARK: - Invites

    suspend fun acceptInvite() {
        val account = accountRef ?: return
        try {
            val record = appState.marmotIo { AcceptGroupInviteCall(account, this@ConversationController)(this) }
            applyGroupRecord(record)
            appState.applyLocalGroupUpdate(record)
            appState.present(R.string.toast_invite_accepted)
            // Agent streams already running in the group are watched right away.
            val scope = conversationScope
            if (scope != null) {
                timelineMessages.mapNotNull { agentStreamIdOf(it.agentTextStreamJson) }.distinct().forEach { streamId ->
                    if (activeStreamIds.add(streamId)) scope.launch { AcceptInviteWatchStream(this@ConversationController, account, streamId)() }
                }
            }
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(R.string.toast_couldnt_accept_invite, AppText.Plain(e.message ?: e.javaClass.simpleName), isError = true)
        }
    }

    suspend fun declineInvite(): Boolean {
        val account = accountRef ?: return false
        return try {
            val result = appState.marmotIo { DeclineGroupInviteCall(account, this@ConversationController)(this) }
            applyGroupRecord(result.group)
            appState.applyLocalGroupUpdate(result.group)
            appState.present(R.string.toast_invite_declined)
            true
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(R.string.toast_couldnt_decline_invite, AppText.Plain(e.message ?: e.javaClass.simpleName), isError = true)
            false
        }
    }

    // MARK: - Group management

    /** Invites [refs] (npubs or account ids); [notify] shows the success toast. */
    suspend fun inviteMembers(refs: List<String>, notify: Boolean = true): Boolean {
        val account = accountRef ?: return false
        if (refs.isEmpty()) return false
        return try {
            val result = appState.withGroupCommitLock(account, group.groupIdHex) {
                appState.marmotIo { inviteMembersOf(account, this@ConversationController, refs) }
            }
            applyMutationDetails(account, result.details)
            if (notify) appState.present(R.string.toast_invite_sent)
            true
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(R.string.toast_couldnt_add_members, AppText.Plain(e.message ?: e.javaClass.simpleName), isError = true)
            false
        }
    }

    suspend fun removeMember(member: AppGroupMemberRecordFfi): Boolean {
        val account = accountRef ?: return false
        return try {
            val result = appState.withGroupCommitLock(account, group.groupIdHex) {
                appState.marmotIo { removeMemberResult(this, account, this@ConversationController, member.memberIdHex) }
            }
            applyMutationDetails(account, result.details)
            appState.present(R.string.toast_member_removed)
            true
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(R.string.toast_couldnt_remove_member, AppText.Plain(e.message ?: e.javaClass.simpleName), isError = true)
            false
        }
    }

    /** Makes [member] an admin, or removes their admin rights. */
    suspend fun setMemberAdmin(member: AppGroupMemberRecordFfi, admin: Boolean): Boolean {
        val account = accountRef ?: return false
        return try {
            appState.withGroupCommitLock(account, group.groupIdHex) {
                SetMemberAdminAction(admin, this, account, member.memberIdHex)()
            }
            true
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(R.string.toast_couldnt_update_admin, AppText.Plain(e.message ?: e.javaClass.simpleName), isError = true)
            false
        }
    }

    /** Hands admin to [member]: promotes them, then steps down. */
    suspend fun transferAdmin(member: AppGroupMemberRecordFfi): Boolean {
        val account = accountRef ?: return false
        if (!GroupProjector.canTransferAdminTo(group, member, conversationAccountIdHex)) {
            appState.present(R.string.toast_couldnt_update_admin, R.string.toast_cant_transfer_admin, true)
            return false
        }
        var granted = false
        return try {
            appState.withGroupCommitLock(account, group.groupIdHex) {
                val result = appState.marmotIo { run(this, account, this@ConversationController, member.memberIdHex) }
                granted = true
                applyMutationDetails(account, result.details)
                // Once admin is granted the step-down must finish, or two admins would remain.
                withContext(NonCancellable) { selfDemote(account) }
            }
            appState.present(R.string.toast_admin_transferred)
            true
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(
                if (granted) R.string.toast_granted_but_couldnt_step_down else R.string.toast_couldnt_update_admin,
                AppText.Plain(e.message ?: e.javaClass.simpleName),
                true,
            )
            false
        }
    }

    /** Gives up admin rights; the only admin of a group with other members must transfer first. */
    suspend fun stepDownAsAdmin(): Boolean {
        val account = accountRef ?: return false
        if (GroupProjector.isSoleAdminWithOtherMembers(group, conversationAccountIdHex, members.size)) {
            appState.present(R.string.toast_keep_one_admin, isError = true)
            return false
        }
        return try {
            val result = appState.withGroupCommitLock(account, group.groupIdHex) {
                appState.marmotIo { SelfDemoteAdminAction(account, this@ConversationController)(this) }
            }
            applyMutationDetails(account, result.details)
            appState.present(R.string.toast_admin_removed)
            true
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(R.string.toast_couldnt_update_admin, AppText.Plain(e.message ?: e.javaClass.simpleName), isError = true)
            false
        }
    }

    /**
     * Leaves the group: a sole member only deletes it locally, an admin with other members steps
     * down first. [groupName] names the group in the confirmation toast.
     */
    suspend fun leaveGroup(groupName: String? = null): Boolean {
        val account = accountRef ?: return false
        val activeAccountIdHex = conversationAccountIdHex ?: return false
        val groupIdHex = group.groupIdHex
        // Set once the self-demote went through, so a failed leave after it gets its own toast.
        val demotedBeforeLeave = Ref.BooleanRef()
        return try {
            val liveMembers = appState.marmotIo { loadGroupMembers(this, account, this@ConversationController) }
            val soleMember = GroupProjector.shouldDissolveAsSoleMember(liveMembers, activeAccountIdHex)
            if (!soleMember && !GroupProjector.canLeaveGroup(group, activeAccountIdHex, liveMembers.size)) {
                appState.present(R.string.toast_make_another_admin_before_leaving, R.string.toast_group_needs_admin)
                return false
            }
            val outcome = appState.withGroupCommitLock(account, groupIdHex) {
                leaveGroupUnlessSole(soleMember, this, account, activeAccountIdHex, liveMembers.size, demotedBeforeLeave)
            }
            // A local delete that reports false did not remove the group.
            if (outcome == false) {
                appState.present(R.string.toast_couldnt_leave_chat, isError = true)
                return false
            }
            if (soleMember) appState.chatsController?.removeChatRow(groupIdHex) else appState.chatsController?.markGroupLeft(groupIdHex)
            if (groupName.isNullOrBlank()) {
                appState.present(R.string.toast_left_chat)
            } else {
                appState.presentText(AppText.Resource(R.string.toast_left_named, listOf(groupName)))
            }
            true
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(
                if (demotedBeforeLeave.element) R.string.toast_demoted_but_couldnt_leave else R.string.toast_couldnt_leave_chat,
                AppText.Plain(e.message ?: e.javaClass.simpleName),
                isError = true,
            )
            false
        }
    }

    /** Deletes the group from this device only. */
    suspend fun deleteGroupLocal(): Boolean {
        val account = accountRef ?: return false
        val groupIdHex = group.groupIdHex
        return try {
            val deleted = appState.deleteGroupLocalWithClientCleanup(account, groupIdHex)
            if (deleted) {
                appState.chatsController?.removeChatRow(groupIdHex)
                appState.present(R.string.toast_chat_deleted_local)
            } else {
                appState.present(R.string.toast_couldnt_delete_chat, isError = true)
            }
            deleted
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(R.string.toast_couldnt_delete_chat, AppText.Plain(e.message ?: e.javaClass.simpleName), isError = true)
            false
        }
    }

    /** Archives or restores the chat; false when it failed (a toast says why). */
    suspend fun setArchived(archived: Boolean): Boolean {
        val account = accountRef ?: return false
        return try {
            val record = appState.withGroupCommitLock(account, group.groupIdHex) {
                appState.marmotIo { setArchivedUpdate(account, this@ConversationController, archived) }
            }
            applyGroupRecord(record)
            appState.applyLocalGroupUpdate(record)
            appState.present(if (archived) R.string.toast_chat_archived else R.string.toast_chat_restored)
            true
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(R.string.toast_couldnt_update_chat, AppText.Plain(e.message ?: e.javaClass.simpleName), true)
            false
        }
    }

    /** Sets how long messages last, in seconds; 0 turns disappearing messages off. */
    suspend fun updateMessageRetention(disappearingMessageSecs: ULong): Boolean {
        val account = accountRef ?: return false
        return try {
            appState.withGroupCommitLock(account, group.groupIdHex) {
                appState.marmotIo { MessageRetentionUpdate(account, this@ConversationController, disappearingMessageSecs)(this) }
            }
            applyGroupRecord(group.copy(disappearingMessageSecs = disappearingMessageSecs))
            appState.applyLocalGroupUpdate(group)
            appState.present(R.string.toast_disappearing_messages_updated)
            true
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(R.string.toast_couldnt_update_disappearing, AppText.Plain(e.message ?: e.javaClass.simpleName), isError = true)
            false
        }
    }

    /** Publishes a new group name and description. */
    suspend fun updateGroupProfile(name: String, description: String): Boolean =
        groupUpdate { account -> GroupProfileUpdate(account, this, name.trim(), description.trim()) }

    /** Publishes a new group image URL. */
    suspend fun updateGroupAvatarUrl(url: String): Boolean =
        groupUpdate { account -> GroupAvatarUrlUpdate(account, this, url.trim()) }

    // Runs one group update under the commit lock, then reloads the details it changed.
    private suspend fun groupUpdate(update: (String) -> suspend (dev.ipf.marmotkit.Marmot) -> dev.ipf.marmotkit.SendSummaryFfi): Boolean {
        val account = accountRef ?: return false
        return try {
            val call = update(account)
            appState.withGroupCommitLock(account, group.groupIdHex) { appState.marmotIo { call(this) } }
            refreshGroupDetails()
            appState.present(R.string.toast_group_updated)
            true
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(R.string.toast_couldnt_update_group, AppText.Plain(e.message ?: e.javaClass.simpleName), isError = true)
            false
        }
    }

    /** Applies a committed mutation's details to the conversation and the chat list. */
    internal fun applyMutationDetails(account: String, details: GroupDetailsFfi) {
        val applied = applyAuthoritativeGroupDetails(details)
        group = applied.group
        applyMembers(account, applied.members)
        appState.chatsController?.applyLocalGroupDetails(applied.group, applied.members)
    }

    /** Takes a member list of [account] as the conversation's members. */
    internal fun applyMembers(account: String, members: List<AppGroupMemberRecordFfi>) {
        if (account != accountRef) return
        this.members = members
        membersLoaded = true
        appState.requestProfiles(members.map { it.memberIdHex }.filter(String::isNotBlank))
    }

    // MARK: - Details, diagnostics and media library

    /** Reloads the group's details (record and members). */
    suspend fun refreshGroupDetails(): GroupDetailsFfi? {
        val account = accountRef ?: return null
        return try {
            appState.marmotIo { fetchGroupDetails(this, account, this@ConversationController) }
                .also { applyMutationDetails(account, it) }
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            logFailure("group details", e)
            null
        }
    }

    /** The group's MLS state for diagnostics; null (with a toast) when it cannot be read. */
    suspend fun groupMlsState(): AppGroupMlsStateFfi? =
        diagnostics(R.string.toast_couldnt_load_mls_state) { account -> groupMlsStateOf(account, this@ConversationController) }

    /** The group's push registration debug info; null (with a toast) when it cannot be read. */
    suspend fun groupPushDebugInfo(): GroupPushDebugInfoFfi? =
        diagnostics(R.string.toast_couldnt_load_push_debug_info) { account -> groupPushDebugInfoOf(account, this@ConversationController) }

    /** Asks the core to converge the group's state again. */
    suspend fun retryGroupConvergence(): Boolean {
        val account = accountRef ?: return false
        return try {
            appState.marmotIo { dev.ipf.whitenoise.android.state.retryGroupConvergence(this, account, this@ConversationController) }
            true
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(R.string.toast_couldnt_update_group, AppText.Plain(e.message ?: e.javaClass.simpleName), isError = true)
            false
        }
    }

    private suspend fun <T> diagnostics(@StringRes failureRes: Int, read: suspend dev.ipf.marmotkit.Marmot.(String) -> T): T? {
        val account = accountRef ?: return null
        return try {
            appState.marmotIo { read(account) }
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            appState.present(failureRes, AppText.Plain(e.message ?: e.javaClass.simpleName), isError = true)
            null
        }
    }

    /** The group's shared media, newest message first, attachments in message order. */
    suspend fun mediaLibrary(): List<MediaRecordFfi> {
        val account = accountRef ?: return emptyList()
        val records = appState.marmotIo { listMediaReferences(account, this@ConversationController) }
        return records.sortedWith(compareByDescending<MediaRecordFfi> { it.recordedAt }.then(AttachmentIndexComparator()))
    }

    /** [reference] with only the locators that are safe to download from. */
    suspend fun safeDownloadReference(reference: MediaAttachmentReferenceFfi): MediaAttachmentReferenceFfi =
        withContext(Dispatchers.IO) { SafeReferenceResolver(reference)() }

    // MARK: - Applying updates

    private fun applyTimelinePage(page: TimelinePageFfi, replace: Boolean) {
        val incoming = page.messages.associateBy { it.messageIdHex.lowercase() }
        timelineRecords = if (replace) incoming else timelineRecords + incoming
        if (replace) hasMoreBefore = page.hasMoreBefore
        rebuildTimeline()
    }

    private fun applyTimelineUpdate(update: TimelineSubscriptionUpdateFfi) {
        when (update) {
            is TimelineSubscriptionUpdateFfi.Page -> applyTimelinePage(update.page, replace = false)
            is TimelineSubscriptionUpdateFfi.Projection -> applyProjection(update.update.update)
        }
    }

    private fun applyProjection(projection: TimelineProjectionUpdateFfi) {
        if (!projection.groupIdHex.equals(group.groupIdHex, ignoreCase = true)) return
        var records = timelineRecords + projection.messages.associateBy { it.messageIdHex.lowercase() }
        projection.changes.forEach { change ->
            records =
                when (change) {
                    is TimelineMessageChangeFfi.Upsert -> records + (change.message.messageIdHex.lowercase() to change.message)
                    is TimelineMessageChangeFfi.Remove -> records - change.messageIdHex.lowercase()
                }
        }
        timelineRecords = records
        rebuildTimeline()
    }

    // A group change may add or remove members, so the member list is reloaded with it.
    private suspend fun applyGroupRecord(record: AppGroupRecordFfi) {
        group = record
        val account = accountRef ?: return
        refreshMembers(account)
    }

    private suspend fun refreshMembers(account: String) {
        try {
            val live = appState.marmotIo { loadLiveGroupMembers(this, account, this@ConversationController) }
            applyMembers(account, live)
        } catch (e: Throwable) {
            rethrowIfCancellation(e)
            logFailure("load members", e)
        }
    }

    // Rebuilds every derived view of the timeline from the records and the local sends.
    private fun rebuildTimeline() {
        val me = conversationAccountIdHex
        // Stable: same-second messages keep the core's order.
        val sorted = timelineRecords.values.sortedBy { it.timelineAt }
        timelineMessages = sorted
        deletedMessageIds = sorted.filter { it.deleted }.mapTo(HashSet()) { it.messageIdHex.lowercase() } + locallyDeletedIds
        mediaReferences = sorted.filter { it.media.isNotEmpty() }.associate { it.messageIdHex to it.media }
        val tallyOrder = TallyEmojiThenComparator(TallyMineDescendingThenComparator(TallyCountDescendingComparator()))
        reactions =
            sorted.associate { it.messageIdHex to ReactionTally.fromSummary(it.reactions, me).sortedWith(tallyOrder) }
                .filterValues { it.isNotEmpty() }
        val rows =
            sorted.filterNot { it.messageIdHex.lowercase() in hiddenMessageIds }
                .map { TimelineMessage(TimelineProjector.toAppMessageRecord(it), it, MessageStatus.Sent) }
        editsByTarget = editStates(rows.map { it.record })
        // A local send is dropped once the core's timeline holds the message it became.
        pendingSends = pendingSends.filterNot { pending -> pending.sentMessageIds.any { it.lowercase() in timelineRecords } }
        val localRows = pendingSends.map { TimelineMessage(localRecord(it), null, it.status) }
        timeline = (rows + localRows).sortedWith(Comparator(timelineMessageComparator))
    }

    private fun editStates(records: List<AppMessageRecordFfi>): Map<String, EditState> =
        records.filter(MessageProjector::isEdit)
            .groupBy { MessageProjector.editTarget(it) }
            .mapNotNull { (target, edits) ->
                target ?: return@mapNotNull null
                val versions = edits.sortedBy { it.recordedAt }.map { EditVersion(it.messageIdHex, it.plaintext, it.recordedAt) }
                target to EditState(latestText = versions.last().text, count = versions.size, versions = versions)
            }
            .toMap()

    private fun localRecord(pending: PendingSend): AppMessageRecordFfi =
        AppMessageRecordFfi(
            messageIdHex = pending.localId,
            direction = "outgoing",
            groupIdHex = group.groupIdHex,
            sender = conversationAccountIdHex.orEmpty(),
            plaintext = pending.text,
            contentTokens = emptyDocument(),
            kind = MessageProjector.CHAT_KIND,
            tags = emptyList(),
            recordedAt = pending.recordedAt,
            receivedAt = pending.recordedAt,
        )

    private fun setPendingStatus(localId: String, status: MessageStatus) {
        pendingSends = pendingSends.map { if (it.localId == localId) it.copy(status = status) else it }
        rebuildTimeline()
    }

    // The send went through: the row waits, as sent, for the core's copy of the message.
    private fun markSent(localId: String, messageIds: List<String>) {
        pendingSends =
            if (messageIds.isEmpty()) {
                pendingSends.filterNot { it.localId == localId }
            } else {
                pendingSends.map { if (it.localId == localId) it.copy(status = MessageStatus.Sent, sentMessageIds = messageIds) else it }
            }
        rebuildTimeline()
    }

    private fun logFailure(what: String, e: Throwable) {
        if (BuildConfig.DEBUG) {
            Log.w("DMConversation", "$what failed group=${group.groupIdHex.take(8)}: ${e.message ?: e.javaClass.simpleName}", e)
        } else {
            Log.w("DMConversation", "operation failed: ${e.javaClass.simpleName}")
        }
    }

    private companion object {
        // Longest side of the thumbnail cached for an uploaded image.
        const val THUMBNAIL_MAX_DIMENSION = 320

        fun nowSeconds(): ULong = (System.currentTimeMillis() / 1000L).toULong()

        fun emptyDocument(): MarkdownDocumentFfi = MarkdownDocumentFfi(emptyList(), false)

        /**
         * The stream id named by a message's agent stream JSON; null when there is none or the
         * stream has finished.
         */
        fun agentStreamIdOf(json: String?): String? {
            if (json.isNullOrBlank()) return null
            val obj = runCatching { JSONObject(json) }.getOrNull() ?: return null
            if (obj.optBoolean("finished", false)) return null
            return listOf("stream_id_hex", "streamIdHex", "stream_id", "streamId")
                .firstNotNullOfOrNull { key -> obj.optString(key, "").takeIf { it.isNotBlank() } }
        }
    }
}
