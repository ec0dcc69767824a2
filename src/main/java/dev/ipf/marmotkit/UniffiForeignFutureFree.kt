package dev.ipf.marmotkit

/**
 * Callback that takes only a handle. It is the type of UniffiForeignFuture's free field.
 */
internal fun interface UniffiForeignFutureFree : com.sun.jna.Callback {
    fun callback(handle: Long)
}
