package dev.ipf.whitenoise.android.state

/**
 * Keeps every [ScopedCache] made against it, so caches holding per-account data can be cleared
 * together (sign-out, wipe, runtime restart) without each owner tracking them.
 */
class ScopedCacheRegistry {
    private val caches = mutableListOf<ScopedCache<*, *>>()

    internal fun register(cache: ScopedCache<*, *>) {
        synchronized(caches) { caches += cache }
    }

    /** Clears every registered cache. */
    fun clearAll() {
        synchronized(caches) { caches.toList() }.forEach { it.clear() }
    }
}

/**
 * A bounded LRU cache ([BoundedEntryCache]) registered under [scope] in [registry]. Access is
 * synchronized, so callers on any thread may share it.
 */
class ScopedCache<K : Any, V : Any>(
    registry: ScopedCacheRegistry,
    val scope: String,
    maxEntries: Int,
) {
    private val entries = BoundedEntryCache<K, V>(maxEntries)

    init {
        registry.register(this)
    }

    operator fun get(key: K): V? = synchronized(entries) { entries[key] }

    fun put(key: K, value: V) {
        synchronized(entries) { entries.put(key, value) }
    }

    fun clear() {
        synchronized(entries) { entries.clear() }
    }

    val size: Int
        get() = synchronized(entries) { entries.size() }
}
