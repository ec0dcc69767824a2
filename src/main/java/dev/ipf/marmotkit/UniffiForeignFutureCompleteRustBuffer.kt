package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value RustBuffer result structure, passed directly.
 */
internal fun interface UniffiForeignFutureCompleteRustBuffer : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructRustBuffer.UniffiByValue,
    )
}
