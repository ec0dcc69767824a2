package dev.ipf.marmotkit

/**
 * Account-scoped presentation model for one key-package row.
 */
public data class AccountKeyPackageFfi(
    /**
     * The account ref used for this account-management request.
     */
    public var accountRef: String?,
    /**
     * Hex account identity.
     */
    public var accountIdHex: String,
    /**
     * Identifier for this key-package row.
     */
    public var keyPackageId: String,
    /**
     * Key-package reference as hex.
     */
    public var keyPackageRefHex: String,
    ///  Event id as hex.
    public var eventIdHex: String,
    ///  Timestamp when the key-package was published.
    public var publishedAt: ULong,
    ///  Encoded key-package byte length.
    public var keyPackageBytes: ULong,
    ///  Relay URLs that reported this key-package.
    public var sourceRelays: List<String>,
    ///  This key-package is known locally.
    public var local: Boolean,
    ///  This key-package is known from a relay.
    public var relay: Boolean,
) {
    /**
     * The empty companion object gives callers a receiver for extension members, so factory
     * helpers can be declared as AccountKeyPackageFfi.Companion extensions.
     */
    public companion object {}
}
