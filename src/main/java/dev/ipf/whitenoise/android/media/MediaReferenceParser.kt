package dev.ipf.whitenoise.android.media

import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.MediaLocatorFfi
import dev.ipf.marmotkit.MessageTagFfi
import dev.ipf.whitenoise.android.core.isPublicAddress
import java.net.InetAddress
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads encrypted-media attachments from a message's `imeta` tags (NIP-92 style: each value after
 * the tag name is "key value") and classifies and vets them.
 *
 * Keys read: `url` (one locator each, in order), `m` media type, `x` SHA-256 of the served
 * (encrypted) blob, `ox` SHA-256 of the original plaintext, `n` nonce in hex, `v` scheme version,
 * `filename`, `dim` ("WxH"), `thumbhash`, `epoch` (the group epoch the key came from).
 */
object MediaReferenceParser {
    const val URL_LOCATOR = "url"
    private const val DEFAULT_MEDIA_TYPE = "application/octet-stream"

    /** Every imeta tag that names at least one url, in tag order. */
    fun parseAllImetaTags(tags: List<MessageTagFfi>): List<MediaAttachmentReferenceFfi> =
        tags.filter { it.values.firstOrNull() == "imeta" }.mapNotNull { parseImeta(it.values.drop(1)) }

    fun isImageMedia(reference: MediaAttachmentReferenceFfi): Boolean = hasTypePrefix(reference, "image/")

    fun isVideoMedia(reference: MediaAttachmentReferenceFfi): Boolean = hasTypePrefix(reference, "video/")

    fun isAudioMedia(reference: MediaAttachmentReferenceFfi): Boolean = hasTypePrefix(reference, "audio/")

    /**
     * The reference with only locators that are safe to fetch: url locators must be https and
     * their host must resolve, through [resolver], to public addresses only; other locator kinds
     * name no host and stay. Throws [IllegalArgumentException] when nothing safe is left.
     */
    suspend fun safeDownloadReference(
        reference: MediaAttachmentReferenceFfi,
        resolver: (String) -> List<InetAddress>?,
    ): MediaAttachmentReferenceFfi {
        val safe = withContext(Dispatchers.IO) {
            reference.locators.filter { locator ->
                locator.kind != URL_LOCATOR || isSafeUrl(locator.value, resolver)
            }
        }
        require(safe.isNotEmpty()) { "no safe download location for ${reference.fileName}" }
        return reference.copy(locators = safe)
    }

    private fun isSafeUrl(raw: String, resolver: (String) -> List<InetAddress>?): Boolean {
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.rawUserInfo != null) return false
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return false
        // An unresolved host is unsafe: nothing says where it would lead.
        val addresses = resolver(host) ?: return false
        return addresses.isNotEmpty() && addresses.all(::isPublicAddress)
    }

    private fun hasTypePrefix(reference: MediaAttachmentReferenceFfi, prefix: String): Boolean =
        reference.mediaType.trim().lowercase(Locale.ROOT).startsWith(prefix)

    private fun parseImeta(entries: List<String>): MediaAttachmentReferenceFfi? {
        val urls = ArrayList<String>()
        val fields = HashMap<String, String>()
        for (entry in entries) {
            val key = entry.substringBefore(' ', "").trim()
            val value = entry.substringAfter(' ', "").trim()
            if (key.isEmpty() || value.isEmpty()) continue
            if (key == "url") urls += value else fields.putIfAbsent(key, value)
        }
        if (urls.isEmpty()) return null
        return MediaAttachmentReferenceFfi(
            locators = urls.map { MediaLocatorFfi(URL_LOCATOR, it) },
            ciphertextSha256 = fields["x"].orEmpty(),
            plaintextSha256 = fields["ox"].orEmpty(),
            nonceHex = fields["n"].orEmpty(),
            fileName = fields["filename"].orEmpty(),
            mediaType = fields["m"] ?: DEFAULT_MEDIA_TYPE,
            version = fields["v"].orEmpty(),
            sourceEpoch = fields["epoch"]?.toULongOrNull() ?: 0UL,
            dim = fields["dim"],
            thumbhash = fields["thumbhash"],
        )
    }
}
