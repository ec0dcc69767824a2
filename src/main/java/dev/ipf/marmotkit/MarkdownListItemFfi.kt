/*
 * Holds one list item as nested blocks plus a nullable checked flag.
 */
package dev.ipf.marmotkit

data class MarkdownListItemFfi(
    var blocks: List<MarkdownBlockFfi>, 
    var checked: kotlin.Boolean?
) {
    companion object
}
