// Stand-in for the markdown tokenizer of the native core marmot_uniffi (the maker's Rust library,
// which cannot be had): splits a message into paragraphs (blank lines), soft breaks (single line
// breaks), plain text and nostr: entity mentions. No other markdown is recognised.
package dev.ipf.marmotkit

internal object StandInMarkdown {
    private val entity = Regex("nostr:(npub1|note1|nevent1|nprofile1|naddr1|nrelay1)[02-9ac-hj-np-z]+", RegexOption.IGNORE_CASE)

    fun parse(text: String): MarkdownDocumentFfi {
        val paragraphs = text.replace("\r\n", "\n").split(Regex("\n\\s*\n")).filter(String::isNotBlank)
        val blocks = paragraphs.map { paragraph ->
            val inlines = mutableListOf<MarkdownInlineFfi>()
            paragraph.trim('\n').split('\n').forEachIndexed { i, line ->
                if (i > 0) inlines += MarkdownInlineFfi.SoftBreak
                inlines += inlinesOf(line)
            }
            MarkdownBlockFfi.Paragraph(inlines)
        }
        return MarkdownDocumentFfi(blocks, false)
    }

    private fun inlinesOf(line: String): List<MarkdownInlineFfi> {
        val out = mutableListOf<MarkdownInlineFfi>()
        var at = 0
        for (match in entity.findAll(line)) {
            if (match.range.first > at) out += MarkdownInlineFfi.Text(line.substring(at, match.range.first))
            val bech32 = match.value.substringAfter(':')
            val hrp = when (match.groupValues[1].lowercase()) {
                "npub1" -> MarkdownNostrHrpFfi.NPUB
                "note1" -> MarkdownNostrHrpFfi.NOTE
                "nevent1" -> MarkdownNostrHrpFfi.NEVENT
                "nprofile1" -> MarkdownNostrHrpFfi.NPROFILE
                "naddr1" -> MarkdownNostrHrpFfi.NADDR
                else -> MarkdownNostrHrpFfi.NRELAY
            }
            val mention = MarkdownNostrEntityFfi(hrp, bech32.lowercase())
            // Profiles are mentions; event and address entities are links to them.
            out += if (hrp == MarkdownNostrHrpFfi.NPUB || hrp == MarkdownNostrHrpFfi.NPROFILE) {
                MarkdownInlineFfi.NostrMention(mention)
            } else {
                MarkdownInlineFfi.NostrUri(mention)
            }
            at = match.range.last + 1
        }
        if (at < line.length) out += MarkdownInlineFfi.Text(line.substring(at))
        return out
    }
}
