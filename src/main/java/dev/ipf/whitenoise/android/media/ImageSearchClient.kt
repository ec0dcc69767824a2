/*
 * Runs a two-request image search on the IO dispatcher: search loads the HTML results page, pulls
 * the token out with VQD_TOKEN, then loads the JSON endpoint with the same encoded query plus that
 * token and passes the body to decodeImageSearchResults. Both requests go through fetch, which
 * checks the host of every hop with isAllowedHost before connecting. Decoding keeps only items
 * whose image URL survives sanitizeHttpsAvatarUrl, drops repeats and stops at
 * MAX_IMAGE_SEARCH_RESULTS. Network and JSON failures reach callers as ImageSearchException
 * subclasses.
 */
package dev.ipf.whitenoise.android.media

import dev.ipf.whitenoise.android.core.ProfileSanitizer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

private const val MAX_IMAGE_SEARCH_BODY_BYTES = 4194304
private const val MAX_IMAGE_SEARCH_REDIRECT_HOPS = 5
const val MAX_IMAGE_SEARCH_RESULTS = 200

internal interface ImageSearchClient {
    suspend fun search(query: String): List<ImageSearchResult>
}

/**
 * Image search through DuckDuckGo: the search page yields a `vqd` token, which the JSON endpoint
 * `i.js` needs beside the query. Redirects are followed by hand, at most
 * MAX_IMAGE_SEARCH_REDIRECT_HOPS, and only to DuckDuckGo hosts (or the [endpoint]'s own host);
 * bodies are capped at MAX_IMAGE_SEARCH_BODY_BYTES.
 *
 * Setting: [endpoint] is the service's base URL; tests pass a server on this machine.
 */
internal class DuckDuckGoImageSearchClient(
    private val endpoint: String = "https://duckduckgo.com",
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
) : ImageSearchClient {
    private val base = endpoint.trimEnd('/')
    private val endpointHost = runCatching { URI(base).host }.getOrNull()

    override suspend fun search(query: String): List<ImageSearchResult> {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) throw ImageSearchException.EmptyQuery()
        // Encoded once and reused in both URLs, so the token request and the JSON request carry
        // the same query text.
        val q = URLEncoder.encode(trimmed, "UTF-8")
        return withContext(Dispatchers.IO) {
            val page = fetch("$base/?q=$q&iax=images&ia=images")
            val token = VQD_TOKEN.find(page)?.groupValues?.get(1) ?: throw ImageSearchException.MissingToken()
            val json = fetch("$base/i.js?l=us-en&o=json&q=$q&vqd=$token&f=,,,,,&p=1")
            try {
                decodeImageSearchResults(json)
            } catch (e: JSONException) {
                throw ImageSearchException.BadResponse()
            }
        }
    }

    /** GETs [url] as text; any failure, foreign redirect or oversized body is a BadResponse. */
    private fun fetch(url: String): String {
        var current = url
        // One initial request plus up to five redirects gives six attempts; if the sixth still
        // redirects, the loop ends and the throw after it runs.
        repeat(MAX_IMAGE_SEARCH_REDIRECT_HOPS + 1) {
            val target = URL(current)
            // Checked on every iteration, so a redirect to any other host fails before a
            // connection is opened.
            if (!isAllowedHost(target.host)) throw ImageSearchException.BadResponse()
            val connection = target.openConnection() as HttpURLConnection
            try {
                // Automatic redirects are off so that each Location goes back through the host
                // check above.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = connectTimeoutMs
                connection.readTimeout = readTimeoutMs
                connection.setRequestProperty("Referer", "$base/")
                val code = connection.responseCode
                if (code in 300..399) {
                    val location = connection.getHeaderField("Location") ?: throw ImageSearchException.BadResponse()
                    current = URL(target, location).toString()
                    // Moves on to the next attempt; the finally block still disconnects this
                    // connection first.
                    return@repeat
                }
                if (code != HttpURLConnection.HTTP_OK) throw ImageSearchException.BadResponse()
                return connection.inputStream.use { input ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        // The size is checked before writing, so a body of exactly
                        // MAX_IMAGE_SEARCH_BODY_BYTES is accepted and one byte more is rejected.
                        if (out.size() + n > MAX_IMAGE_SEARCH_BODY_BYTES) throw ImageSearchException.BadResponse()
                        out.write(buffer, 0, n)
                    }
                    out.toString("UTF-8")
                }
            } catch (e: IOException) {
                throw ImageSearchException.BadResponse()
            } finally {
                connection.disconnect()
            }
        }
        throw ImageSearchException.BadResponse()
    }

    /**
     * If the endpoint could not be parsed, endpointHost is null and only DuckDuckGo hosts are
     * accepted.
     */
    private fun isAllowedHost(host: String?): Boolean =
        isDuckDuckGoFetchHost(host) || (host != null && host.equals(endpointHost, ignoreCase = true))

    private companion object {
        // The token appears as vqd="4-123…", vqd='4-123…' or vqd=4-123… in the search page.
        val VQD_TOKEN = Regex("""vqd=["']?([0-9-]+)["']?""")
    }
}

internal fun sanitizeHttpsAvatarUrl(raw: String?): String? = ProfileSanitizer.imageUrl(raw)

internal fun isDuckDuckGoFetchHost(host: String?): Boolean {
    // A trailing dot and case are ignored, so "Images.DuckDuckGo.com." matches, while
    // "evilduckduckgo.com" fails because a dot must precede the suffix.
    val normalized = host?.trim()?.removeSuffix(".")?.lowercase(Locale.ROOT).orEmpty()
    return normalized == "duckduckgo.com" || normalized.endsWith(".duckduckgo.com")
}

@Throws(JSONException::class)
internal fun decodeImageSearchResults(body: String): List<ImageSearchResult> {
    val root = JSONObject(body)
    // A missing or non-array "results" field yields an empty list rather than an error.
    val results = root.optJSONArray("results") ?: return emptyList()
    val seen = LinkedHashSet<String>()
    return buildList {
        for (index in 0 until results.length()) {
            // Checked before adding, so the list never exceeds MAX_IMAGE_SEARCH_RESULTS.
            if (size >= MAX_IMAGE_SEARCH_RESULTS) break
            val item = results.optJSONObject(index) ?: continue
            val imageUrl = sanitizeHttpsAvatarUrl(item.optString("image", "")) ?: continue
            // Repeats are judged on the sanitized URL; the first occurrence keeps its place and
            // later ones are skipped.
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
    // A URI that fails to parse or has no host gives null.
    val host = runCatching { URI(ascii).host }.getOrNull() ?: return null
    return ProfileSanitizer.stripUnsafe(host).trim().takeIf(String::isNotBlank)
}

private fun dimensionsLabel(width: Int, height: Int): String? {
    // For example width 640 with height 0 gives null, while 640 and 480 give "640x480".
    if (width <= 0 || height <= 0) return null
    return "${width}x${height}"
}
