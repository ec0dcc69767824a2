package dev.ipf.marmotkit

/**
 * An account's registered push token (only its fingerprint is kept here), the push server key,
 * and when it was created, updated and last shared with groups (null if never shared).
 */
data class PushRegistrationFfi(
    var accountRef: String,
    var accountIdHex: String,
    var platform: PushPlatformFfi,
    var tokenFingerprint: String,
    var serverPubkeyHex: String,
    var relayHint: String?,
    var createdAtMs: Long,
    var updatedAtMs: Long,
    var lastSharedAtMs: Long?,
) {
    /**
     * Empty companion for extensions. Every field is var, so equals and hashCode change whenever a
     * field is reassigned.
     */
    companion object
}
