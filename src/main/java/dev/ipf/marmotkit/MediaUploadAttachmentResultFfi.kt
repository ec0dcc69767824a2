package dev.ipf.marmotkit

/**
 * Outcome of one upload. Its size counts encrypted bytes, so it can differ from the plaintext
 * length.
 */
public data class MediaUploadAttachmentResultFfi(
    /**
     * The attachment reference for the uploaded blob.
     */
    var `reference`: MediaAttachmentReferenceFfi,
    /**
     * Byte size of the encrypted blob.
     */
    var `encryptedSizeBytes`: kotlin.ULong,
) {
    public companion object
}
