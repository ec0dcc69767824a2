package dev.ipf.whitenoise.android.media

/**
 * Taken from a [DiskByteCache] before slow work (an upload) whose result will be cached. A token
 * from before the cache was last cleared no longer publishes, so bytes of a signed-out or wiped
 * account never come back after the clear.
 */
class DiskByteCachePublicationToken internal constructor(internal val generation: Long)
