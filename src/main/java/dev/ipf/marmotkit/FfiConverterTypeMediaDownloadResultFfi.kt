/*
 * Serializes MediaDownloadResultFfi into a ByteBuffer and back by handing each field to its own
 * converter in one fixed sequence: plaintext, fileName, mediaType, sizeBytes. The buffer holds no
 * field tags, so read, write and allocationSize must keep that sequence identical, or every later
 * field is misread.
 */
package dev.ipf.marmotkit

import java.nio.ByteBuffer

public object FfiConverterTypeMediaDownloadResultFfi : FfiConverterRustBuffer<MediaDownloadResultFfi> {
    override fun read(buf: ByteBuffer): MediaDownloadResultFfi {
        return MediaDownloadResultFfi(
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * Must equal the number of bytes write emits, so the buffer can be sized before writing
     * starts.
     */
    override fun allocationSize(value: MediaDownloadResultFfi) = (
            FfiConverterByteArray.allocationSize(value.`plaintext`) +
            FfiConverterString.allocationSize(value.`fileName`) +
            FfiConverterString.allocationSize(value.`mediaType`) +
            FfiConverterULong.allocationSize(value.`sizeBytes`)
    )

    override fun write(value: MediaDownloadResultFfi, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`plaintext`, buf)
            FfiConverterString.write(value.`fileName`, buf)
            FfiConverterString.write(value.`mediaType`, buf)
            FfiConverterULong.write(value.`sizeBytes`, buf)
    }
}
