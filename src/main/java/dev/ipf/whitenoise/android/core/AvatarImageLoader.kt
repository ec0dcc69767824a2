package dev.ipf.whitenoise.android.core

import android.graphics.Bitmap
import android.util.LruCache
import dev.ipf.whitenoise.android.media.MediaPipeline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads profile and group pictures for notifications and the chat list, keeping the decoded
 * bitmaps of recent links in memory so a notification can show one without waiting.
 */
object AvatarImageLoader {
    /**
     * Byte cap given to SafeHttpsGet: 4 MiB.
     */
    private const val MAX_BYTES = 4 * 1024 * 1024
    private const val MAX_DIMENSION = 256
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 10_000

    /**
     * Holds at most 64 bitmaps, each counted as one entry whatever its size; the least recently
     * used link is evicted.
     */
    private val cache = LruCache<String, Bitmap>(64)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Starts loading [url] in the background so a later [loadBitmap] finds it cached. */
    fun preWarm(url: String?) {
        if (url.isNullOrBlank() || cache.get(url) != null) return
        // Calls made before a download finishes each start their own download, because the cache
        // is filled only on completion.
        scope.launch { loadBitmap(url) }
    }

    /** The picture at [url], decoded at most 256 pixels on a side; null when it can't be had. */
    suspend fun loadBitmap(url: String?): Bitmap? {
        if (url.isNullOrBlank()) return null
        cache.get(url)?.let { return it }
        val bitmap = withContext(Dispatchers.IO) {
            // Any failure returns null and caches nothing, so a later call tries again.
            val bytes = SafeHttpsGet.get(url, MAX_BYTES, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS) ?: return@withContext null
            MediaPipeline.decodeSampledBitmap(bytes, MAX_DIMENSION)
        } ?: return null
        cache.put(url, bitmap)
        return bitmap
    }
}
