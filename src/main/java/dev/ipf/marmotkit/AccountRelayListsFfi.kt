package dev.ipf.marmotkit

/**
 * An account's relay lists: the published NIP-65 and inbox lists, which kinds are still missing
 * (complete is false while any is), and the default and bootstrap relays in use.
 */
data class AccountRelayListsFfi(
    var complete: Boolean,
    var missing: List<MissingRelayListKindFfi>,
    var defaultRelays: List<String>,
    var bootstrapRelays: List<String>,
    var nip65: RelayListFfi,
    var inbox: RelayListFfi,
) {
    /**
     * Empty, but lets other files declare extension functions on AccountRelayListsFfi.Companion.
     */
    companion object
}
