package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value U8 result structure.
 */
internal fun interface UniffiForeignFutureCompleteU8 : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructU8.UniffiByValue,
    )
}
