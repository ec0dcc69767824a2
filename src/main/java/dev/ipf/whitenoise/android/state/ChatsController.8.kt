package dev.ipf.whitenoise.android.state

import android.util.Log
import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.whitenoise.android.BuildConfig
import dev.ipf.whitenoise.android.core.AvatarImageLoader
import dev.ipf.whitenoise.android.core.GroupProjector
import dev.ipf.whitenoise.android.core.MediaPreviewFallback
import dev.ipf.whitenoise.android.core.ProfileSanitizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatsController(private val appState: WhiteNoiseAppState) {
    private var accountRef: String? = null
    private var groupRecordsById = emptyMap<String, AppGroupRecordFfi>()
    private var chatListVisible = false
    private var memberCacheByGroup = emptyMap<String, List<AppGroupMemberRecordFfi>>()
    private var removedGroupIds = emptySet<String>()
    private val inFlightMemberFetches = mutableSetOf<String>()
    private var previewTokensByText = mapOf<String, MarkdownDocumentFfi>()
    private var mediaPreviewFallbackByMessageId = mapOf<String, MediaPreviewFallback>()
    private val inFlightPreviewParses = mutableSetOf<String>()
    private val inFlightMediaKindResolves = mutableSetOf<String>()
    private var bindEpoch = 0L
    private val liveSubscriptionLock = Any()
    private var bindJob: Job? = null
    private val recomputeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var recomputeScheduled = false
    private var pendingRecompute = false
    private var isCleared = false

    suspend fun markAllRead(item: ChatListItem): Boolean {
        val account = accountRef ?: return false
        val lastId = item.projection?.lastMessage?.messageIdHex?.takeUnless { it.isBlank() } ?: return false
        val local = try {
            val row = appState.marmotIo {
                appState.marmot.markLastReadMessage(account, item.group.groupIdHex, lastId)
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

    private fun requestGroupProfiles(group: AppGroupRecordFfi) {
        appState.requestProfiles(listOfNotNull(group.welcomerAccountIdHex) + group.admins)
    }

    private fun requestChatRowProfiles(row: ChatListRowFfi) {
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
            setBoundAccountRef(null)
            bindJob.also { bindJob = null }
        }
        jobToCancel?.cancel()
        resetBackingState()
        setItems(emptyList())
        setArchivedItems(emptyList())
        setLoading(false)
        setError(null)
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
        setItems(sorted.filter { !it.group.archived })
        setArchivedItems(sorted.filter { it.group.archived })
        // Warm notification avatar bytes before the user ever opens the notification.
        getItems().take(24).forEach(::preWarmNotificationAvatars)
        if (BuildConfig.DEBUG) Log.i("DMChats", "recompute visible=${getItems().size} archived=${getArchivedItems().size} total=${sorted.size}")
        schedulePendingMemberFetches()
        schedulePendingPreviewParses()
        schedulePendingMediaKindResolves()
    }
}
