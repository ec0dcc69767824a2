/*
 * Wraps an access-ordered LinkedHashMap that drops its least recently used entry once an insert
 * pushes the size past maxEntries; get and getOrPut hits also refresh an entry's recency.
 */
package dev.ipf.whitenoise.android.state

/** A bounded LRU cache. */
class BoundedEntryCache<K : Any, V : Any>(private val maxEntries: Int) {
    init {
        require(maxEntries > 0) {
            "maxEntries must be positive, was $maxEntries"
        }
    }

    private val entries =
        object : LinkedHashMap<K, V>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean =
                size > this@BoundedEntryCache.maxEntries
        }

    operator fun get(key: K): V? = entries[key]

    fun put(key: K, value: V): V? = entries.put(key, value)

    fun getOrPut(key: K, defaultValue: () -> V): V {
        val current = entries[key]
        if (current != null) return current
        return entries.getOrPut(key, defaultValue)
    }

    fun remove(key: K): V? = entries.remove(key)

    /**
     * Removing through the key view deletes the matching entries from the map itself and leaves
     * the order of survivors unchanged.
     */
    fun removeAll(predicate: (K) -> Boolean): Boolean = entries.keys.removeAll(predicate)

    fun containsKey(key: K): Boolean = entries.containsKey(key)

    fun clear() {
        entries.clear()
    }

    fun size(): Int = entries.size
}
