package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value I8 result structure.
 */
internal fun interface UniffiForeignFutureCompleteI8 : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructI8.UniffiByValue,
    )
}
