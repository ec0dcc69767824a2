package dev.ipf.marmotkit

/**
 * Result of downloading and decrypting one attachment. Being a data class, equality on plaintext
 * compares array identity, not contents.
 */
public data class MediaDownloadResultFfi(
    /**
     * Decrypted plaintext bytes.
     */
    var `plaintext`: kotlin.ByteArray,
    /**
     * Original file name carried in the attachment metadata.
     */
    var `fileName`: kotlin.String,
    /**
     * MIME type identifier from the attachment metadata.
     */
    var `mediaType`: kotlin.String,
    /**
     * Length of `plaintext` in bytes.
     */
    var `sizeBytes`: kotlin.ULong,
) {
    public companion object
}
