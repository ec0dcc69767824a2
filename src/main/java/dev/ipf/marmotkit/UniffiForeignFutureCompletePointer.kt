package dev.ipf.marmotkit

/**
 * Callback that takes callbackData and a by-value Pointer result structure.
 */
internal fun interface UniffiForeignFutureCompletePointer : com.sun.jna.Callback {
    fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructPointer.UniffiByValue,
    )
}
