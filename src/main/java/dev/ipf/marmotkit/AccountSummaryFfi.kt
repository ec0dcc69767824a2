package dev.ipf.marmotkit

/**
 * A signed-in account: its label (the reference the app keeps as the active account) and its
 * public key in hex.
 *
 * The fields are the two the app reads; no converter for this record is in the bindings, so the
 * wire order (accountIdHex, then label, as in MarmotEventFfi) is assumed.
 */
data class AccountSummaryFfi(
    var accountIdHex: String,
    var label: String,
) {
    /**
     * Empty, so extension functions can be attached to AccountSummaryFfi.Companion elsewhere.
     */
    companion object
}
