package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value U64 result structure.
 */
internal fun interface UniffiForeignFutureCompleteU64 : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructU64.UniffiByValue,
    )
}
