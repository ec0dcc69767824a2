package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value F64 result structure.
 */
internal fun interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructF64.UniffiByValue,
    )
}
