/*
 * Carries an unsigned pruned-message count and a list of media ciphertext SHA-256 strings.
 */
package dev.ipf.marmotkit

public data class SecureDeleteExpiredResultFfi(
    var prunedMessages: kotlin.ULong,
    var mediaCiphertextSha256: List<kotlin.String>,
) {
    companion object
}
