package dev.ipf.whitenoise.android.core

/**
 * Mentions in the composer. The text holds each mention as a NIP-27 `nostr:npub1…` token, which is
 * what gets sent; on screen a known token shows as `@name`.
 */
object MentionComposer {
    private const val TOKEN_PREFIX = "nostr:"
    /**
     * Group 1 is the npub without the prefix: npub1 followed by 58 characters from the class.
     */
    private val mentionToken = Regex("nostr:(npub1[02-9ac-hj-np-z]{58})")

    /** A member who can be mentioned. */
    data class Candidate(
        val accountIdHex: String,
        val npub: String,
        val displayName: String,
    )

    /** One mention shown as a chip: where its token is in the text and where its label is on screen. */
    data class Chip(
        val original: IntRange,
        val transformed: IntRange,
        val candidate: Candidate,
    )

    /** The on-screen text with its chips, and the cursor mapping between text and screen. */
    class Rendered(val text: String, val ranges: List<Chip>) {
        /** An offset inside a token lands after its chip. */
        fun originalToTransformed(offset: Int): Int {
            var delta = 0
            for (chip in ranges) {
                // Offsets at or before a token's start map straight across, shifted by the chips
                // before it.
                if (offset <= chip.original.first) return offset + delta
                // An offset inside a token snaps to just past its chip, so the cursor never lands
                // inside a label.
                if (offset <= chip.original.last) return chip.transformed.last + 1
                // Example: a 69-character token (6 for "nostr:", 63 for the npub) shown as "@Ann"
                // (4) shifts later offsets by 4 - 69 = -65.
                delta += chip.transformed.count() - chip.original.count()
            }
            return offset + delta
        }

        /** An offset inside a chip lands after its token. */
        fun transformedToOriginal(offset: Int): Int {
            var delta = 0
            for (chip in ranges) {
                if (offset <= chip.transformed.first) return offset + delta
                if (offset <= chip.transformed.last) return chip.original.last + 1
                delta += chip.original.count() - chip.transformed.count()
            }
            return offset + delta
        }
    }

    /** The result of inserting a mention: the new text and where the cursor goes. */
    data class Insertion(val text: String, val cursor: Int)

    /** Candidates keyed by lowercase npub; the first candidate of an npub wins. */
    fun candidatesByNpub(candidates: List<Candidate>): Map<String, Candidate> {
        val byNpub = LinkedHashMap<String, Candidate>()
        /**
         * Keys are lowercased to match the lowercased lookup in visualText.
         */
        for (candidate in candidates) byNpub.putIfAbsent(candidate.npub.lowercase(), candidate)
        return byNpub
    }

    /** Shows each token of a known npub as `@name`; unknown tokens stay as they are. */
    fun visualText(text: String, candidatesByNpub: Map<String, Candidate>): Rendered {
        val out = StringBuilder(text.length)
        val chips = ArrayList<Chip>()
        var copied = 0
        for (match in mentionToken.findAll(text)) {
            // Unknown npubs are skipped, so their tokens are copied through unchanged.
            val candidate = candidatesByNpub[match.groupValues[1].lowercase()] ?: continue
            out.append(text, copied, match.range.first)
            val label = "@" + candidate.displayName
            val start = out.length
            out.append(label)
            // Chips are recorded in text order, which both offset mappings rely on.
            chips += Chip(match.range, start until out.length, candidate)
            copied = match.range.last + 1
        }
        out.append(text, copied, text.length)
        return Rendered(out.toString(), chips)
    }

    /**
     * The name typed after an `@` that starts a word and runs up to [cursor] without spaces; null
     * when the cursor is not in such a word.
     */
    fun mentionQuery(text: String, cursor: Int): String? = queryStart(text, cursor)?.let { text.substring(it + 1, cursor) }

    /**
     * Puts [candidate]'s token, followed by a space, in place of the `@query` at [cursor] (or at
     * the cursor when there is none) and moves the cursor after it.
     */
    fun insertMention(text: String, cursor: Int, candidate: Candidate): Insertion {
        // A cursor out of range is clamped instead of rejected.
        val end = cursor.coerceIn(0, text.length)
        val start = queryStart(text, end) ?: end
        // The trailing space ends the word, so mentionQuery no longer finds an open query after
        // insertion.
        val token = TOKEN_PREFIX + candidate.npub + " "
        return Insertion(text.substring(0, start) + token + text.substring(end), start + token.length)
    }

    private fun queryStart(text: String, cursor: Int): Int? {
        // Cursor 0 has no character before it.
        if (cursor < 1 || cursor > text.length) return null
        var i = cursor - 1
        while (i >= 0 && text[i] != '@') {
            // Whitespace before any @ means the cursor is not inside a query word.
            if (text[i].isWhitespace()) return null
            i--
        }
        if (i < 0) return null
        // An @ inside a word, as in an email address, does not start a query.
        return i.takeIf { it == 0 || text[it - 1].isWhitespace() }
    }
}
