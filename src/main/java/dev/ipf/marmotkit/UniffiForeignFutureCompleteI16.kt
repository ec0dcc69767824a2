package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value I16 result structure.
 */
internal fun interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructI16.UniffiByValue,
    )
}
