package dev.ipf.whitenoise.android.media

import dev.ipf.whitenoise.android.core.ProfileSanitizer
import java.net.URI
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

private const val MAX_IMAGE_SEARCH_BODY_BYTES = 4194304
private const val MAX_IMAGE_SEARCH_REDIRECT_HOPS = 5
const val MAX_IMAGE_SEARCH_RESULTS = 200

internal interface ImageSearchClient {
    suspend fun search(query: String): List<ImageSearchResult>
}

internal fun sanitizeHttpsAvatarUrl(raw: String?): String? = ProfileSanitizer.imageUrl(raw)

internal fun isDuckDuckGoFetchHost(host: String?): Boolean {
    // Trims, drops one trailing dot and lowercases, so "DuckDuckGo.com." matches; a null host
    // becomes empty and fails.
    val normalized = host?.trim()?.removeSuffix(".")?.lowercase(Locale.ROOT).orEmpty()
    // Accepts the apex and any subdomain; the leading dot keeps "evilduckduckgo.com" out.
    return normalized == "duckduckgo.com" || normalized.endsWith(".duckduckgo.com")
}

@Throws(JSONException::class)
internal fun decodeImageSearchResults(body: String): List<ImageSearchResult> {
    val root = JSONObject(body)
    val results = root.optJSONArray("results") ?: return emptyList()
    val seen = LinkedHashSet<String>()
    return buildList {
        for (index in 0 until results.length()) {
            // Caps kept results at MAX_IMAGE_SEARCH_RESULTS, counting only items that survive the
            // filters, not raw array entries.
            if (size >= MAX_IMAGE_SEARCH_RESULTS) break
            val item = results.optJSONObject(index) ?: continue
            // Entries whose image URL fails sanitizing are skipped entirely; a bad thumbnail only
            // becomes null.
            val imageUrl = sanitizeHttpsAvatarUrl(item.optString("image", "")) ?: continue
            // Duplicate image URLs keep the first occurrence, in array order.
            if (!seen.add(imageUrl)) continue
            add(
                ImageSearchResult(
                    imageUrl = imageUrl,
                    thumbnailUrl = sanitizeHttpsAvatarUrl(item.optString("thumbnail", "")),
                    sourceHost = sourceHostFor(item.optString("url", "").takeIf(String::isNotBlank) ?: imageUrl),
                    dimensionsLabel = dimensionsLabel(item.optInt("width", 0), item.optInt("height", 0)),
                    title = ProfileSanitizer.stripUnsafe(item.optString("title", "")).trim(),
                )
            )
        }
    }
}

private fun sourceHostFor(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val ascii = ProfileSanitizer.stripUnsafe(raw).trim()
    // Unparseable URIs, or ones without a host, yield null instead of throwing.
    val host = runCatching { URI(ascii).host }.getOrNull() ?: return null
    return ProfileSanitizer.stripUnsafe(host).trim().takeIf(String::isNotBlank)
}

private fun dimensionsLabel(width: Int, height: Int): String? {
    // Missing or non-positive sizes give no label; 640 and 480 give "640x480".
    if (width <= 0 || height <= 0) return null
    return "${width}x${height}"
}
