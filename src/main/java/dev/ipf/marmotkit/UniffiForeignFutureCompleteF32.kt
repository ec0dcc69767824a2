package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value F32 result structure.
 */
internal fun interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructF32.UniffiByValue,
    )
}
