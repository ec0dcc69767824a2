/*
 * Carries one attachment of an upload request through a ByteBuffer in a fixed order: file name,
 * media type, the raw plaintext bytes, then two optional strings. Each field goes through its own
 * converter. read, allocationSize and write keep the same order, because that order is the
 * buffer's only layout information.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMediaUploadAttachmentRequestFfi : FfiConverterRustBuffer<MediaUploadAttachmentRequestFfi> {
    override fun read(buf: ByteBuffer): MediaUploadAttachmentRequestFfi {
        return MediaUploadAttachmentRequestFfi(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The plaintext term usually dominates this sum, since the whole attachment body is carried
     * inline.
     */
    override fun allocationSize(value: MediaUploadAttachmentRequestFfi) = (
            FfiConverterString.allocationSize(value.`fileName`) +
            FfiConverterString.allocationSize(value.`mediaType`) +
            FfiConverterByteArray.allocationSize(value.`plaintext`) +
            FfiConverterOptionalString.allocationSize(value.`dim`) +
            FfiConverterOptionalString.allocationSize(value.`thumbhash`)
    )

    override fun write(value: MediaUploadAttachmentRequestFfi, buf: ByteBuffer) {
            FfiConverterString.write(value.`fileName`, buf)
            FfiConverterString.write(value.`mediaType`, buf)
            FfiConverterByteArray.write(value.`plaintext`, buf)
            // dim and thumbhash are both optional strings, so reversing them would go unnoticed at
            // read time.
            FfiConverterOptionalString.write(value.`dim`, buf)
            FfiConverterOptionalString.write(value.`thumbhash`, buf)
    }
}
