package dev.ipf.whitenoise.android.core

import java.net.URI

/** Cleans text and links that arrive from other people's profiles and from the network. */
object ProfileSanitizer {
    private const val MAX_IMAGE_URL_LENGTH = 2048

    /**
     * An image link that is safe to load: a trimmed absolute https URL with a host and no
     * user-info part (which could disguise the real host), without spaces or control characters.
     * Anything else gives null.
     */
    fun imageUrl(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty() || trimmed.length > MAX_IMAGE_URL_LENGTH) return null
        if (trimmed.any { it.isWhitespace() || isUnsafeChar(it) }) return null
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        if (uri.host.isNullOrBlank() || uri.rawUserInfo != null) return null
        return trimmed
    }

    /**
     * Removes control, format (zero-width, bidirectional overrides), line/paragraph separator and
     * unpaired surrogate characters, which can hide or reorder what a reader sees.
     */
    fun stripUnsafe(value: String): String {
        val out = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (Character.isHighSurrogate(c) && i + 1 < value.length && Character.isLowSurrogate(value[i + 1])) {
                val codePoint = Character.toCodePoint(c, value[i + 1])
                if (Character.getType(codePoint) != Character.FORMAT.toInt()) out.appendCodePoint(codePoint)
                i += 2
                continue
            }
            if (!isUnsafeChar(c) && !Character.isSurrogate(c)) out.append(c)
            i++
        }
        return out.toString()
    }

    private fun isUnsafeChar(c: Char): Boolean = when (Character.getType(c).toByte()) {
        Character.CONTROL, Character.FORMAT, Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR -> true
        else -> false
    }
}
