package dev.ipf.marmotkit

/**
 * Cleartext bytes to upload, plus the metadata for the resulting
 * attachment reference.
 */
public data class MediaUploadAttachmentRequestFfi(
    /**
     * File name of the attachment.
     */
    var `fileName`: kotlin.String,
    /**
     * MIME type identifier (e.g. `"image/jpeg"`).
     */
    var `mediaType`: kotlin.String,
    /**
     * Cleartext bytes to encrypt and upload.
     */
    var `plaintext`: kotlin.ByteArray,
    /**
     * Optional `dim` metadata.
     */
    var `dim`: kotlin.String?,
    /**
     * Optional `thumbhash` metadata.
     */
    var `thumbhash`: kotlin.String?,
) {
    /**
     * Empty companion object. Data class equality on plaintext compares array identity, so equal
     * bytes in separate arrays differ.
     */
    public companion object
}
