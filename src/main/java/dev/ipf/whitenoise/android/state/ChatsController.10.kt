package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListRowFfi
import dev.ipf.whitenoise.android.core.MediaPreviewFallback
import dev.ipf.whitenoise.android.core.MessageProjector
import dev.ipf.whitenoise.android.core.TimelineProjector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Excerpt: this file shows part of the ChatsController class. This part schedules
// the resolving of media kinds for chat rows that still need them. Members used
// here and declared elsewhere in the class:
//   private fun getChatRows(): Collection<ChatListRowFfi>
//   private fun scheduleRecompute()
//   private fun isActiveBindEpoch(epoch: Long): Boolean
internal class ChatsController(
    private val appState: WhiteNoiseAppState,
) {
    private var bindEpoch: Long = 0
    private var accountRef: String? = null

    /** Message ids whose media kind resolve is in flight, so no duplicate task is started for them. */
    private val inFlightMediaKindResolves = mutableSetOf<String>()
    private val recomputeScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mediaKindResolveGate = Semaphore(1)

    private var mediaPreviewFallbackByMessageId: Map<String, MediaPreviewFallback> = emptyMap()

    /**
     * Prunes cached fallbacks to rows that still need a resolve, then starts one load per id that
     * is neither cached nor in flight. The gate lets only one load run at a time.
     */
    private fun schedulePendingMediaKindResolves() {
        val account = accountRef ?: return
        // Captured so a task started under an older bind drops its result.
        val epoch = bindEpoch
        val activeRowIds = getChatRows().mapNotNull { chatRowNeedsMediaKindResolve(it) }.toSet()
        // Only rebuild the map when it holds a stale key.
        if (mediaPreviewFallbackByMessageId.keys.any { it !in activeRowIds }) {
            mediaPreviewFallbackByMessageId = mediaPreviewFallbackByMessageId.filterKeys { it in activeRowIds }
        }

        val pending = getChatRows().filter { row ->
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
                                    loadTimelinePage(
                                        accountRef = account,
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
