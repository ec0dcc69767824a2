/*
 * Models the block-level content of a Markdown document as a closed set of variants, so a `when`
 * over MarkdownBlockFfi can be exhaustive without an else branch. BlockQuote nests blocks
 * recursively. The other variants hold inlines, items, cells or raw strings. Data classes compare
 * by value, so two trees with equal content are equal.
 */
package dev.ipf.marmotkit

sealed class MarkdownBlockFfi {
    data class Paragraph(
        val inlines: List<MarkdownInlineFfi>
    ) : MarkdownBlockFfi() {
        companion object
    }

    data class Heading(
        val level: kotlin.UByte,
        val inlines: List<MarkdownInlineFfi>
    ) : MarkdownBlockFfi() {
        companion object
    }

    data class CodeBlock(
        val kind: MarkdownCodeBlockKindFfi,
        val info: kotlin.String,
        val content: kotlin.String
    ) : MarkdownBlockFfi() {
        companion object
    }

    data class BlockQuote(
        val blocks: List<MarkdownBlockFfi>
    ) : MarkdownBlockFfi() {
        companion object
    }

    data class ListBlock(
        val kind: MarkdownListKindFfi,
        val tight: kotlin.Boolean,
        val items: List<MarkdownListItemFfi>
    ) : MarkdownBlockFfi() {
        companion object
    }

    /**
     * Nothing here makes alignments, header and each row the same length, so code that indexes
     * alignments by column should check bounds.
     */
    data class Table(
        val alignments: List<MarkdownAlignmentFfi>,
        val header: List<MarkdownTableCellFfi>,
        val rows: List<List<MarkdownTableCellFfi>>
    ) : MarkdownBlockFfi() {
        companion object
    }

    data class MathBlock(
        val content: kotlin.String
    ) : MarkdownBlockFfi() {
        companion object
    }

    /**
     * The break carries no data, so one shared instance serves every occurrence.
     */
    object ThematicBreak : MarkdownBlockFfi()

    companion object
}
