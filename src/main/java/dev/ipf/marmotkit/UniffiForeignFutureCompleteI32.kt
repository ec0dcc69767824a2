package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value I32 result structure.
 */
internal fun interface UniffiForeignFutureCompleteI32 : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructI32.UniffiByValue,
    )
}
