/*
 * Pairs a bech32 string with one of the MarkdownNostrHrpFfi kinds.
 */
package dev.ipf.marmotkit

data class MarkdownNostrEntityFfi(
    var hrp: MarkdownNostrHrpFfi, 
    var bech32: kotlin.String
) {
    companion object
}
