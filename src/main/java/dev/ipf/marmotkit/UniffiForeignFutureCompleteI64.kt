package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value I64 result structure.
 */
internal fun interface UniffiForeignFutureCompleteI64 : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructI64.UniffiByValue,
    )
}
