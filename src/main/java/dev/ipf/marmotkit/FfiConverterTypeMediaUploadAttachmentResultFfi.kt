/*
 * Serializes MediaUploadAttachmentResultFfi into a ByteBuffer and back: a nested attachment
 * reference, then encryptedSizeBytes. The reference's length comes from its own converter, so the
 * ULong starts wherever that converter stops.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMediaUploadAttachmentResultFfi : FfiConverterRustBuffer<MediaUploadAttachmentResultFfi> {
    override fun read(buf: ByteBuffer): MediaUploadAttachmentResultFfi {
        return MediaUploadAttachmentResultFfi(
            FfiConverterTypeMediaAttachmentReferenceFfi.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * Delegates to the same converters that write uses, so the reserved space matches what is
     * written.
     */
    override fun allocationSize(value: MediaUploadAttachmentResultFfi) = (
            FfiConverterTypeMediaAttachmentReferenceFfi.allocationSize(value.`reference`) +
            FfiConverterULong.allocationSize(value.`encryptedSizeBytes`)
    )

    override fun write(value: MediaUploadAttachmentResultFfi, buf: ByteBuffer) {
            FfiConverterTypeMediaAttachmentReferenceFfi.write(value.`reference`, buf)
            FfiConverterULong.write(value.`encryptedSizeBytes`, buf)
    }
}
