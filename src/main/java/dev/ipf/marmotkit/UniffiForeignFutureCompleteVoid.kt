package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value Void result structure.
 */
internal fun interface UniffiForeignFutureCompleteVoid : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructVoid.UniffiByValue,
    )
}
