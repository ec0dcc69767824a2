package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.ChatListSubscription
import dev.ipf.marmotkit.ChatsSubscription
import dev.ipf.whitenoise.android.BuildConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

class ChatsController(
    internal val appState: WhiteNoiseAppState,
) {
    private var groupRecordsById: Map<String, AppGroupRecordFfi> = emptyMap()

    // Active-account scope; set by [bind].
    private var accountRef: String? = null

    // Guards [bindJob] and the currently installed live subscriptions.
    private val liveSubscriptionLock = Any()
    private var bindJob: Job? = null
    private var activeChatsSubscription: ChatsSubscription? = null
    private var activeChatListSubscription: ChatListSubscription? = null
    // Bind generation, bumped on every `bind()` call.
    private var bindEpoch: Long = 0L
    // Once set, [bind] returns without doing anything.
    private var isCleared: Boolean = false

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
                var receivedLiveUpdate = false
                try {
                    // Open both live subscriptions before taking their
                    // initial snapshots.
                    val chatListStream =
                        appState.marmotIo {
                            bindChatListStream(
                                scopeAccount = accountRef,
                            )
                        }
                    chatListSubscription = chatListStream
                    val chatStream =
                        appState.marmotIo {
                            bindChatStream(
                                accountPubkeyHex = accountRef,
                            )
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
                            chatListStream.initialRows()
                        }

                    replaceChatRows(rowList)
                    // Request the profiles behind every chat row.
                    chatRows.forEach { requestChatRowProfiles(it) }

                    // Load the group records from the chats subscription.
                    val records =
                        withContext(Dispatchers.IO) {
                            chatStream.initialGroups()
                        }
                    // With duplicate group ids, associateBy keeps the last record.
                    groupRecordsById = records.associateBy { it.groupIdHex }
                    // Request each group's member profiles.
                    groupRecordsById.values.forEach { requestGroupProfiles(it) }
                    if (BuildConfig.DEBUG) {
                        android.util.Log.i(
                            "DMChats",
                            "snapshot account=${accountRef.take(8)} rows=${chatRows.size} groups=${groupRecordsById.size} " +
                                "${chatRows.map { it.debugSummary() }}",
                        )
                    }
                    isLoading = false
                    error = null
                    recompute()
                    // Stream live updates until the subscriptions end.
                    coroutineScope {
                        bindChatStreamsUntilEnd(accountRef, chatListStream, chatStream) {
                            receivedLiveUpdate = true
                        }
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
                        chatListSubscription?.closeQuietly()
                        chatsSubscription?.closeQuietly()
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
                retryDelayMs = liveSubscriptionRetryDelayMillisAfterAttempt(retryDelayMs, receivedLiveUpdate)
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
}
