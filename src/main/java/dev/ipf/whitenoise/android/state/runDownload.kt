package dev.ipf.whitenoise.android.state

import kotlinx.coroutines.CoroutineScope

// Runs the memoized download block inside the shared download scope.
internal suspend fun WhiteNoiseAppState.runDownload(
    downloadScope: CoroutineScope,
    block: suspend CoroutineScope.() -> ByteArray,
): ByteArray =
    downloadScope.block()
