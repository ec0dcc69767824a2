package dev.ipf.whitenoise.android.state

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

suspend fun materializeProfileGated(
    gate: Semaphore,
    state: WhiteNoiseAppState,
    id: String,
) {
    gate.withPermit {
        // acquire() may wait behind other permit holders, so this
        // participant may have been materialized while waiting — re-check
        // before the (heavier) store calls.
        val alreadyKnown = synchronized(state.profilePresentationLock) {
            id in state.profilePresentations
        }
        // A duplicate id already materialized by another holder is skipped, not redone.
        if (!alreadyKnown) {
            state.materializeProfileLocally(id)
        }
    }
}
