package dev.ipf.whitenoise.android.state

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Warm the presentation cache for [uncachedIds] with parallelism bounded by
 * [gate]: each id is materialized in its own child coroutine while holding a
 * permit, and [materializeProfileGated] re-checks the cache once it holds
 * the permit.
 */
suspend fun warmProfilePresentations(
    uncachedIds: List<String>,
    gate: Semaphore,
    state: WhiteNoiseAppState,
) = coroutineScope {
    // One child per id, duplicates included; the semaphore caps concurrency, and awaitAll rethrows
    // the first failure, cancelling siblings.
    uncachedIds.map { participantId ->
        async { materializeProfileGated(gate, state, participantId) }
    }.awaitAll()
}
