package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value U32 result structure.
 */
internal fun interface UniffiForeignFutureCompleteU32 : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructU32.UniffiByValue,
    )
}
