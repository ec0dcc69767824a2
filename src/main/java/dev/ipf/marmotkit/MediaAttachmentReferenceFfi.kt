package dev.ipf.marmotkit

/**
 * MIP-04 media attachment as a Marmot chat content reference.
 *
 * @property locators Known locations of the encrypted blob.
 * @property ciphertextSha256 SHA-256 of the encrypted blob.
 * @property plaintextSha256 SHA-256 of the decrypted plaintext.
 * @property fileName Original file name.
 * @property mediaType Original MIME type.
 * @property version MIP-04 wire version.
 * @property sourceEpoch Marmot source epoch used to derive the MIP-04 exporter secret.
 */
data class MediaAttachmentReferenceFfi (
    var `locators`: List<MediaLocatorFfi>, 
    var `ciphertextSha256`: kotlin.String, 
    var `plaintextSha256`: kotlin.String, 
    var `nonceHex`: kotlin.String, 
    var `fileName`: kotlin.String, 
    var `mediaType`: kotlin.String, 
    var `version`: kotlin.String, 
    var `sourceEpoch`: kotlin.ULong, 
    var `dim`: kotlin.String?, 
    var `thumbhash`: kotlin.String?
) {
    /**
     * Empty companion so extension functions can be attached to the type from other files.
     */
    companion object
}
