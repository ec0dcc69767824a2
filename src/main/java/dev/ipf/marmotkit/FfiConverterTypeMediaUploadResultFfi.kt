/*
 * Serializes MediaUploadResultFfi into a ByteBuffer and back: the per-attachment upload results,
 * then an optional send summary. sent goes through an optional converter, so it may be absent
 * while attachments is still present.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMediaUploadResultFfi : FfiConverterRustBuffer<MediaUploadResultFfi> {
    override fun read(buf: ByteBuffer): MediaUploadResultFfi {
        return MediaUploadResultFfi(
            FfiConverterSequenceTypeMediaUploadAttachmentResultFfi.read(buf),
            FfiConverterOptionalTypeSendSummaryFfi.read(buf),
        )
    }

    override fun allocationSize(value: MediaUploadResultFfi) = (
            FfiConverterSequenceTypeMediaUploadAttachmentResultFfi.allocationSize(value.`attachments`) +
            FfiConverterOptionalTypeSendSummaryFfi.allocationSize(value.`sent`)
    )

    /**
     * The list must come before sent here, just as in read, because the summary is found only by
     * where the list ends.
     */
    override fun write(value: MediaUploadResultFfi, buf: ByteBuffer) {
            FfiConverterSequenceTypeMediaUploadAttachmentResultFfi.write(value.`attachments`, buf)
            FfiConverterOptionalTypeSendSummaryFfi.write(value.`sent`, buf)
    }
}
