/*
 * Holds one table cell's content as a list of inline elements.
 */
package dev.ipf.marmotkit

data class MarkdownTableCellFfi(
    var inlines: List<MarkdownInlineFfi>
) {
    companion object
}
