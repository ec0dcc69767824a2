package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value U16 result structure.
 */
internal fun interface UniffiForeignFutureCompleteU16 : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructU16.UniffiByValue,
    )
}
