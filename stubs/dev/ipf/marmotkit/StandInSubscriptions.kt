// Stand-in for the live subscription objects of the native core marmot_uniffi (the maker's Rust
// library, which cannot be had): NoPointer subclasses of ChatListSubscription, ChatsSubscription,
// TimelineMessagesSubscription, GroupStateSubscription, NotificationsSubscription,
// EventsSubscription and AgentStreamSubscription. Each one listens to StandInNetwork, computes its
// update from the stored state when something changes and queues it in a channel; next…() takes
// from the channel and returns null (or throws, where the type is not nullable) once destroyed.
package dev.ipf.marmotkit

import kotlinx.coroutines.channels.Channel

/** One subscription's queue: [compute] turns a change into zero or more updates. */
internal class StandInFeed<T>(
    private val net: StandInNetwork,
    private val compute: (StandInChange) -> List<T>,
) : StandInListener {
    private val channel = Channel<T>(Channel.UNLIMITED)

    init {
        net.addListener(this)
    }

    override fun onChange(change: StandInChange) {
        compute(change).forEach { channel.trySend(it) }
    }

    suspend fun next(): T? = channel.receiveCatching().getOrNull()

    /** Like [next], for streams whose element type is not nullable: ends with an exception. */
    suspend fun nextOrThrow(): T = channel.receive()

    fun stop() {
        net.removeListener(this)
        channel.close()
    }
}

private fun chatTrigger(trigger: TimelineUpdateTriggerFfi): ChatListUpdateTriggerFfi =
    if (trigger == TimelineUpdateTriggerFfi.NEW_MESSAGE) ChatListUpdateTriggerFfi.NEW_MESSAGE else ChatListUpdateTriggerFfi.GROUP_CHANGED

/** The chat list of one account: a row per visible group, removals when a group drops out. */
internal class StandInChatListSubscription(
    private val net: StandInNetwork,
    private val account: StandInAccount,
    private val includeArchived: Boolean,
) : ChatListSubscription(NoPointer) {
    private val feed = StandInFeed<ChatListSubscriptionUpdateFfi>(net) { change ->
        val (groupIdHex, trigger) = when (change) {
            is StandInChange.Timeline -> change.groupIdHex to chatTrigger(change.trigger)
            is StandInChange.Group ->
                if (change.accounts == null || account.idHex in change.accounts) change.groupIdHex to change.trigger else null to null
            else -> null to null
        }
        val group = groupIdHex?.let { net.groups[it] }
        val view = group?.views?.get(account.idHex)
        when {
            group == null || view == null || trigger == null -> emptyList()
            net.rowVisible(view, includeArchived) ->
                listOf(ChatListSubscriptionUpdateFfi.Row(trigger, net.chatRow(group, view, account)))
            else -> listOf(ChatListSubscriptionUpdateFfi.RemoveRow(trigger, group.idHex))
        }
    }

    override suspend fun next(): ChatListRowFfi? {
        while (true) {
            when (val update = feed.next() ?: return null) {
                is ChatListSubscriptionUpdateFfi.Row -> return update.row
                is ChatListSubscriptionUpdateFfi.RemoveRow -> continue
            }
        }
    }

    override suspend fun nextUpdate(): ChatListSubscriptionUpdateFfi? = feed.next()

    override fun snapshot(): List<ChatListRowFfi> = synchronized(net) { net.chatList(account, includeArchived) }

    override fun destroy() {
        feed.stop()
        super.destroy()
    }
}

/** Group records of one account: the record again whenever the group or the account's view changes. */
internal class StandInChatsSubscription(
    private val net: StandInNetwork,
    private val account: StandInAccount,
    private val includeArchived: Boolean,
) : ChatsSubscription(NoPointer) {
    private val feed = StandInFeed<AppGroupRecordFfi>(net) { change ->
        val group = (change as? StandInChange.Group)
            ?.takeIf { it.accounts == null || account.idHex in it.accounts }
            ?.let { net.groups[it.groupIdHex] }
        val view = group?.views?.get(account.idHex)
        if (group == null || view == null || view.deletedLocally) emptyList() else listOf(net.groupRecord(group, view))
    }

    override suspend fun next(): AppGroupRecordFfi? = feed.next()

    override fun snapshot(): List<AppGroupRecordFfi> = synchronized(net) { net.chatGroups(account, includeArchived) }

    override fun destroy() {
        feed.stop()
        super.destroy()
    }
}

/** One group's record as one account sees it. */
internal class StandInGroupStateSubscription(
    private val net: StandInNetwork,
    private val account: StandInAccount,
    private val groupIdHex: String,
) : GroupStateSubscription(NoPointer) {
    private val feed = StandInFeed<AppGroupRecordFfi>(net) { change ->
        val group = (change as? StandInChange.Group)
            ?.takeIf { it.groupIdHex == groupIdHex && (it.accounts == null || account.idHex in it.accounts) }
            ?.let { net.groups[it.groupIdHex] }
        if (group == null) emptyList() else listOf(net.groupRecord(group, group.views[account.idHex]))
    }

    override suspend fun next(): AppGroupRecordFfi = feed.nextOrThrow()

    override fun snapshot(): AppGroupRecordFfi = synchronized(net) {
        val (group, view) = net.viewOf(account, groupIdHex)
        net.groupRecord(group, view)
    }

    override fun destroy() {
        feed.stop()
        super.destroy()
    }
}

/**
 * One group's timeline for one account. snapshot() is the newest page; paginateBackwards/Forwards
 * move past the oldest/newest entry handed out so far; nextUpdate() brings projections of changed
 * entries; next() the newest page again after each change.
 */
internal class StandInTimelineSubscription(
    private val net: StandInNetwork,
    private val account: StandInAccount,
    private val groupIdHex: String?,
    private val limit: UInt?,
) : TimelineMessagesSubscription(NoPointer) {
    private var oldestIdHex: String? = null
    private var newestIdHex: String? = null
    private val changed = Channel<Unit>(Channel.CONFLATED)

    private val feed = StandInFeed<TimelineSubscriptionUpdateFfi>(net) { change ->
        if (change !is StandInChange.Timeline || (groupIdHex != null && change.groupIdHex != groupIdHex)) return@StandInFeed emptyList()
        val group = net.groups[change.groupIdHex] ?: return@StandInFeed emptyList()
        val view = group.views[account.idHex]?.takeUnless { it.deletedLocally } ?: return@StandInFeed emptyList()
        val records = change.messageIds.mapNotNull(group::event)
            .filter { net.isTimelineKind(it) && net.visible(view, it) }
            .map { net.timelineRecord(group, view, account, it) }
        val removals = change.removedIds.map { TimelineMessageChangeFfi.Remove(it, TimelineRemoveReasonFfi.PRUNED) }
        if (records.isEmpty() && removals.isEmpty()) return@StandInFeed emptyList()
        changed.trySend(Unit)
        val row = if (net.rowVisible(view, true)) net.chatRow(group, view, account) else null
        val update = TimelineProjectionUpdateFfi(
            groupIdHex = group.idHex,
            messages = records,
            changes = records.map { TimelineMessageChangeFfi.Upsert(change.trigger, it) } + removals,
            chatListRow = row,
            chatListTrigger = chatTrigger(change.trigger),
        )
        listOf(TimelineSubscriptionUpdateFfi.Projection(RuntimeProjectionUpdateFfi(account.idHex, account.label, update)))
    }

    private fun query(before: String?, after: String?, count: UInt?) =
        TimelineMessageQueryFfi(groupIdHex, null, null, before, null, after, count)

    /** Remembers the edges of what was handed out, for the next page either way. */
    private fun track(page: TimelinePageFfi, older: Boolean, newer: Boolean): TimelinePageFfi {
        if (older || oldestIdHex == null) page.messages.firstOrNull()?.let { oldestIdHex = it.messageIdHex }
        if (newer || newestIdHex == null) page.messages.lastOrNull()?.let { newestIdHex = it.messageIdHex }
        return page
    }

    override fun snapshot(): TimelinePageFfi = synchronized(net) {
        track(net.page(account, query(null, null, limit)), older = true, newer = true)
    }

    /** The newest page after the next change; the paging edges stay where they are. */
    override suspend fun next(): TimelinePageFfi? {
        changed.receiveCatching().getOrNull() ?: return null
        return synchronized(net) { net.page(account, query(null, null, limit)) }
    }

    override suspend fun nextUpdate(): TimelineSubscriptionUpdateFfi? = feed.next()

    override suspend fun paginateBackwards(count: UInt): TimelinePageFfi = synchronized(net) {
        val cursor = oldestIdHex ?: return@synchronized snapshot()
        track(net.page(account, query(cursor, null, count)), older = true, newer = false)
    }

    override suspend fun paginateForwards(count: UInt): TimelinePageFfi = synchronized(net) {
        val cursor = newestIdHex ?: return@synchronized snapshot()
        track(net.page(account, query(null, cursor, count)), older = false, newer = true)
    }

    override fun destroy() {
        feed.stop()
        changed.close()
        super.destroy()
    }
}

/** Notification updates for every account on the device. */
internal class StandInNotificationsSubscription(net: StandInNetwork) : NotificationsSubscription(NoPointer) {
    private val feed = StandInFeed<NotificationUpdateFfi>(net) { change ->
        if (change is StandInChange.Notification) listOf(change.update) else emptyList()
    }

    override suspend fun next(): NotificationUpdateFfi = feed.nextOrThrow()

    override fun destroy() {
        feed.stop()
        super.destroy()
    }
}

/** The core's event log (messages received, groups joined and changed). */
internal class StandInEventsSubscription(net: StandInNetwork) : EventsSubscription(NoPointer) {
    private val feed = StandInFeed<MarmotEventFfi>(net) { change ->
        if (change is StandInChange.Event) listOf(change.event) else emptyList()
    }

    override suspend fun next(): MarmotEventFfi? = feed.next()

    override fun destroy() {
        feed.stop()
        super.destroy()
    }
}

/** An agent text stream started in a group; [text] grows while it runs. */
internal class StandInAgentStream(val streamIdHex: String, val groupIdHex: String) {
    var text: String = ""
    var finished: Boolean = false
}

/** Watches one agent text stream: its current state first, then each change. */
internal class StandInAgentStreamSubscription(
    private val net: StandInNetwork,
    private val stream: StandInAgentStream,
) : AgentStreamSubscription(NoPointer) {
    private val first = Channel<AgentStreamUpdateFfi>(1).also {
        it.trySend(AgentStreamUpdateFfi(stream.text, stream.finished))
    }
    private val feed = StandInFeed<AgentStreamUpdateFfi>(net) { change ->
        if (change is StandInChange.Timeline && change.groupIdHex == stream.groupIdHex && change.trigger in AGENT_TRIGGERS) {
            listOf(AgentStreamUpdateFfi(stream.text, stream.finished))
        } else {
            emptyList()
        }
    }

    override suspend fun next(): AgentStreamUpdateFfi =
        first.tryReceive().getOrNull() ?: feed.nextOrThrow()

    override fun streamIdHex(): String = stream.streamIdHex

    private companion object {
        val AGENT_TRIGGERS = setOf(
            TimelineUpdateTriggerFfi.AGENT_STREAM_STARTED,
            TimelineUpdateTriggerFfi.AGENT_ACTIVITY,
            TimelineUpdateTriggerFfi.AGENT_STREAM_FINISHED,
        )
    }

    override fun destroy() {
        feed.stop()
        first.close()
        super.destroy()
    }
}
