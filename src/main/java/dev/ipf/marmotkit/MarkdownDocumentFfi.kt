/*
 * Holds the top-level blocks with a truncated flag; both properties are var, so they can be
 * reassigned.
 */
package dev.ipf.marmotkit

data class MarkdownDocumentFfi (
    var blocks: List<MarkdownBlockFfi>,
    var truncated: kotlin.Boolean
) {
    companion object
}
