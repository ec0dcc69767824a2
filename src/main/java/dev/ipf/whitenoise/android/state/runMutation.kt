package dev.ipf.whitenoise.android.state

// Body of the coroutine launched for a mutation: simply runs the given block.
internal suspend fun WhiteNoiseAppState.runMutation(block: suspend () -> Unit) {
    // The block runs inline in the caller's coroutine, so its exceptions reach the caller.
    block()
}
