/*
 * Converts MediaUploadRequestFfi to and from a ByteBuffer: the attachments list, an optional
 * caption, the send flag, then an optional blossomServer. A single sequence converter handles the
 * whole list, so each later field begins only after the last attachment has been consumed.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMediaUploadRequestFfi : FfiConverterRustBuffer<MediaUploadRequestFfi> {
    override fun read(buf: ByteBuffer): MediaUploadRequestFfi {
        return MediaUploadRequestFfi(
            FfiConverterSequenceTypeMediaUploadAttachmentRequestFfi.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Each term is the size reported by that field's converter, and the total must agree with what
     * write emits.
     */
    override fun allocationSize(value: MediaUploadRequestFfi) = (
            FfiConverterSequenceTypeMediaUploadAttachmentRequestFfi.allocationSize(value.`attachments`) +
            FfiConverterOptionalString.allocationSize(value.`caption`) +
            FfiConverterBoolean.allocationSize(value.`send`) +
            FfiConverterOptionalString.allocationSize(value.`blossomServer`)
    )

    override fun write(value: MediaUploadRequestFfi, buf: ByteBuffer) {
            FfiConverterSequenceTypeMediaUploadAttachmentRequestFfi.write(value.`attachments`, buf)
            FfiConverterOptionalString.write(value.`caption`, buf)
            // send sits between the two optional strings, and keeping this position in read as
            // well stops caption and blossomServer from being confused.
            FfiConverterBoolean.write(value.`send`, buf)
            FfiConverterOptionalString.write(value.`blossomServer`, buf)
    }
}
