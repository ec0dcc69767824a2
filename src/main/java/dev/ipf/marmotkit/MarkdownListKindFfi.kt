/*
 * Tells bullet lists, which carry a marker string, apart from ordered lists, which carry an
 * unsigned start number and a delimiter string.
 */
package dev.ipf.marmotkit

sealed class MarkdownListKindFfi {
    
    companion object
    data class Bullet(val marker: kotlin.String
    ) : MarkdownListKindFfi() {
        companion object
    }
    data class Ordered(val start: kotlin.UInt
    , val delimiter: kotlin.String
    ) : MarkdownListKindFfi() {
        companion object
    }
}
