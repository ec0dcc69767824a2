package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupMemberRecordFfi
import dev.ipf.marmotkit.MarkdownDocumentFfi
import dev.ipf.whitenoise.android.core.GroupProjector
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class ChatsController {
    internal val appState = WhiteNoiseAppState()
    private var accountRef: String? = null
    private var bindEpoch: Long = 0L
    private var memberCacheEpoch: Long = 0L

    // Member fetches are gated by a Semaphore, and a Set of group ids we have already issued
    // (or are issuing) a fetch for dedupes repeat schedules. The cache is populated regardless
    // of whether the current user is still in the group.
    private var memberCacheByGroup: Map<String, List<AppGroupMemberRecordFfi>> = emptyMap()
    private var removedGroupIds: Set<String> = emptySet()
    private val inFlightMemberFetches: MutableSet<String> = mutableSetOf()
    /**
     * A single permit runs member fetches one at a time.
     */
    private val memberFetchGate: Semaphore = Semaphore(permits = 1)

    // Background preview parses guarded by a Semaphore. The map keys on the raw markdown
    // preview source so a token tree survives across epochs whenever the underlying text did
    // not change.
    private var previewTokensByText: Map<String, MarkdownDocumentFfi> = emptyMap()
    private val inFlightPreviewParses: MutableSet<String> = mutableSetOf()
    private val previewParseGate: Semaphore = Semaphore(permits = 1)
    private val recomputeScope = CoroutineScope(Dispatchers.Default)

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
                            appState.marmotIo { marmot ->
                                marmot.groupMembers(ref, groupIdHex)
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
}
