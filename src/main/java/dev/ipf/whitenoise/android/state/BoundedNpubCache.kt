/*
 * Delegates every call to a ScopedCache built from the given registry under the name "npubs", with
 * the entry limit defaulting to DEFAULT_MAX_ENTRIES when none is passed.
 */
package dev.ipf.whitenoise.android.state

/** Bounded cache of npub strings keyed by account id hex. */
class BoundedNpubCache(
    registry: ScopedCacheRegistry,
    maxEntries: Int = DEFAULT_MAX_ENTRIES,
) {
    private val entries = ScopedCache<String, String>(registry, "npubs", maxEntries)

    fun get(accountIdHex: String): String? = entries[accountIdHex]

    fun put(accountIdHex: String, npub: String) {
        entries.put(accountIdHex, npub)
    }

    fun clear() {
        entries.clear()
    }

    fun size(): Int = entries.size

    companion object {
        const val DEFAULT_MAX_ENTRIES = 4096
    }
}
