package dev.ipf.whitenoise.android.core

/** Body-text search over a chat's messages for the chat-list search. */
object ChatListMessageSearch {
    /** Chat messages are kind 9; reactions, deletions, edits and system rows are never matched. */
    private const val CHAT_MESSAGE_KIND = 9UL
    /**
     * The excerpt keeps up to 24 characters before the match and 64 after its end.
     */
    private const val CONTEXT_BEFORE = 24
    private const val CONTEXT_AFTER = 64
    private const val ELLIPSIS = "…"

    /** The fields of one timeline message that the search reads. */
    interface SearchableRecord {
        val kind: ULong
        val deleted: Boolean
        val plaintext: String
        val messageIdHex: String
        val timelineAt: ULong
    }

    /**
     * The newest (timeline time, then id) non-deleted chat message whose body contains the
     * lowercased [ciNeedle]; null when none does or the needle is blank.
     */
    fun firstEligibleBodyMatch(records: List<SearchableRecord>, ciNeedle: String): SearchableRecord? {
        if (ciNeedle.isBlank()) return null
        return records
            .filter { it.kind == CHAT_MESSAGE_KIND && !it.deleted && it.plaintext.lowercase().contains(ciNeedle) }
            .maxWithOrNull(compareBy<SearchableRecord>({ it.timelineAt }, { it.messageIdHex }))
    }

    /**
     * An excerpt of [plaintext] around the first case-insensitive occurrence of [needle], with an
     * ellipsis where text was cut and line breaks shown as spaces; null when the needle is not found.
     */
    fun buildSnippet(plaintext: String, needle: String): SnippetHighlight? {
        if (needle.isEmpty()) return null
        val start = plaintext.indexOf(needle, ignoreCase = true)
        if (start < 0) return null
        val end = start + needle.length
        // Example: a 5-character match at 100 in a longer text gives the excerpt 76 to 169 with a
        // leading ellipsis, so matchStart = 1 + 24 = 25 and matchEnd = 30.
        val from = (start - CONTEXT_BEFORE).coerceAtLeast(0)
        val to = (end + CONTEXT_AFTER).coerceAtMost(plaintext.length)
        val prefix = if (from > 0) ELLIPSIS else ""
        val suffix = if (to < plaintext.length) ELLIPSIS else ""
        // Each whitespace character becomes one space, so offsets inside the excerpt stay put.
        val excerpt = plaintext.substring(from, to).map { if (it.isWhitespace()) ' ' else it }.joinToString("")
        return SnippetHighlight(
            text = prefix + excerpt + suffix,
            matchStart = prefix.length + (start - from),
            matchEnd = prefix.length + (end - from),
        )
    }
}
