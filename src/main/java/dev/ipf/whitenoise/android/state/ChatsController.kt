package dev.ipf.whitenoise.android.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.marmotkit.ChatListSubscription
import dev.ipf.marmotkit.ChatsSubscription
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.whitenoise.android.core.MediaPreviewFallback
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

// Keeps chat list state and manages the live chat subscriptions of the bound account.
class ChatsController(
    private val appState: WhiteNoiseAppState,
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
    private var accountRef: String? = null
    private var bindEpoch: Long = 0
    private var isCleared = false
    private var memberCacheEpoch: Long = 0

    /**
     * Tracks the bind job backing [activeChatListSubscription]. Cancelled and
     * joined on close.
     */
    private var bindJob: Job? = null

    // Per-chat slice keyed by lowercase group id hex.
    private val chatRowsByGroup: LinkedHashMap<String, ChatListRowFfi> = LinkedHashMap()

    // Separate per-source maps for groups and members.
    private var groupRecordsById: Map<String, AppGroupRecordFfi> = emptyMap()

    // Chat list visibility for the selected account.
    private var chatListVisible: Boolean = true
    private var memberCacheByGroup: Map<String, List<AppGroupMemberRecordFfi>> = emptyMap()

    /**
     * Group ids removed locally.
     */
    private var removedGroupIds: Set<String> = emptySet()

    // Per-group guard against duplicate member fetches; at most four run at once.
    private val inFlightMemberFetches: MutableSet<String> = mutableSetOf()
    /**
     * Four permits mean at most four member fetches run at once. Further fetches suspend until a
     * permit is released.
     */
    private val memberFetchGate = Semaphore(permits = 4)

    // Parsed-preview cache.
    private var previewTokensByText: Map<String, MarkdownDocumentFfi> = emptyMap()
    private var mediaPreviewFallbackByMessageId: Map<String, MediaPreviewFallback> = emptyMap()
    private val inFlightPreviewParses: MutableSet<String> = mutableSetOf()

    // In-flight local media classifications.
    private val inFlightMediaKindResolves: MutableSet<String> = mutableSetOf()
    private val previewParseGate = Semaphore(permits = 4)
    private val mediaKindResolveGate = Semaphore(permits = 4)

    /**
     * Guards the account binding and the active subscriptions while they are
     * handed off or torn down.
     */
    private val liveSubscriptionLock = Any()

    // Scope for coalesced recomputes on the main thread.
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

}
