/*
 * Lists the six kinds that MarkdownNostrEntityFfi uses to tag its bech32 string.
 */
package dev.ipf.marmotkit

enum class MarkdownNostrHrpFfi {
    
    NPUB,
    NOTE,
    NEVENT,
    NPROFILE,
    NADDR,
    NRELAY;
    companion object
}
